package com.pelsavio.mavenserver.clientsdk;

import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.pelsavio.mavenserver.clientsdk.model.Empty;
import com.pelsavio.mavenserver.clientsdk.model.LicenseRequestModel;
import com.pelsavio.mavenserver.clientsdk.model.LicenseResponseModel;
import com.pelsavio.mavenserver.clientsdk.model.LicensejobRequestModel;
import com.pelsavio.mavenserver.clientsdk.model.LicensejobResponseModel;
import com.pelsavio.model.maven.LicenseRequestModelV2;
import com.pelsavio.model.maven.LicenseResponseModelV2;
import com.pelsavio.model.maven.LicenseUpdateModelV2;

/**
 * AWS API Gateway client interface. The SDK builds an implementation from these annotations, and
 * each method sends one HTTP request to the given path.
 */
@Service(endpoint = "https://api.example")
public interface MavenslsClient  {
    /**
     * api/v1/scan/app/{app_name}
     * HTTP Method: POST
     *
     * @return Empty Empty schema
     */
    @Operation(path = "/api/v1/scan/app/{app_name}", method = "POST")
    Empty apiV1ScanAppAppNamePost();

    /**
     * api/v1/polling/app/{app_name}/{task_id}
     * HTTP Method: GET
     *
     * @return Empty Empty schema
     */
    @Operation(path = "/api/v1/polling/app/{app_name}/{task_id}", method = "GET")
    Empty apiV1PollingAppAppNameTaskIdGet();

    /**
     * api/v1/polling/url/{app_name}/{task_id}
     * HTTP Method: GET
     *
     * @return Empty Empty schema
     */
    @Operation(path = "/api/v1/polling/url/{app_name}/{task_id}", method = "GET")
    Empty apiV1PollingUrlAppNameTaskIdGet();

    /**
     * api/v1/scan/url
     * HTTP Method: POST
     *
     * @return Empty Empty schema
     */
    @Operation(path = "/api/v1/scan/url", method = "POST")
    Empty apiV1ScanUrlPost();

    /**
     * api/v1/scan/url
     * HTTP Method: OPTIONS
     *
     * @return Empty Empty schema
     */
    @Operation(path = "/api/v1/scan/url", method = "OPTIONS")
    Empty apiV1ScanUrlOptions();

    /**
     * api/v1/vpn/licenses
     * HTTP Method: POST
     *
     * @return LicenseResponseModel LicenseResponseModel schema
     */
    @Operation(path = "/api/v1/vpn/licenses", method = "POST")
    LicenseResponseModel apiV1VpnLicensesPost(LicenseRequestModel body);

    /**
     * api/v1/vpn/licenses
     * HTTP Method: OPTIONS
     *
     * @return Empty Empty schema
     */
    @Operation(path = "/api/v1/vpn/licenses", method = "OPTIONS")
    Empty apiV1VpnLicensesOptions();

    /**
     * api/v1/vpn/licensejobs
     * HTTP Method: GET
     *
     * @return LicensejobResponseModel LicensejobResponseModel schema
     */
    @Operation(path = "/api/v1/vpn/licensejobs", method = "GET")
    LicensejobResponseModel apiV1VpnLicensejobsGet(LicensejobRequestModel body);

    /**
     * api/v1/vpn/licensejobs
     * HTTP Method: POST
     *
     * @return LicensejobResponseModel LicensejobResponseModel schema
     */
    @Operation(path = "/api/v1/vpn/licensejobs", method = "POST")
    LicensejobResponseModel apiV1VpnLicensejobsPost(LicensejobRequestModel body);

    /**
     * api/v1/vpn/licensejobs/{job_id}
     * HTTP Method: GET
     *
     * @return LicensejobResponseModel LicensejobResponseModel schema
     */
    @Operation(path = "/api/v1/vpn/licensejobs/{job_id}", method = "GET")
    LicensejobResponseModel apiV1VpnLicensejobsJobIdGet();

    /**
     * api/v1/vpn/licensejobs/{job_id}
     * HTTP Method: OPTIONS
     *
     * @return Empty Empty schema
     */
    @Operation(path = "/api/v1/vpn/licensejobs/{job_id}", method = "OPTIONS")
    Empty apiV1VpnLicensejobsJobIdOptions();

    /**
     * api/v2/vpn/licenses
     * HTTP Method: POST
     *
     * @return LicenseResponseModelV2 LicenseResponseModelV2 schema
     */
    @Operation(path = "/api/v2/vpn/licenses", method = "POST")
    LicenseResponseModelV2 apiV2VpnLicensesPost(LicenseRequestModelV2 body);

    /**
     * api/v2/vpn/licenses/{product_id}/{device_id}
     * HTTP Method: PUT
     *
     * @return LicenseResponseModelV2 LicenseResponseModelV2 schema
     */
    @Operation(path = "/api/v2/vpn/licenses/{product_id}/{device_id}", method = "PUT")
    LicenseResponseModelV2 apiV2VpnLicensesUpdate(
            LicenseUpdateModelV2 body,
            @Parameter(name = "product_id", location = "path") String productId,
            @Parameter(name = "device_id", location = "path") String deviceId);

}
