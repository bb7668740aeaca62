/*
 * Declares two downloads, each taking a context and a VPN profile: certificate results are
 * reported through an Android Handler, and profile-template results through the nested callback's
 * success flag.
 */
package com.pelsavio.vpn.demo.interfaces;

import android.content.Context;
import android.os.Handler;

import com.pelsavio.vpn.dryamato.data.YamatoVPNProfile;

public interface DrYamatoTask {
    void downloadCerts(Context c,
                      Handler handler,
                      YamatoVPNProfile yamatoVPNProfile);

    void downloadProfileTemplate(Context c,
                                 DownloadProfileTemplateCb downloadProfileTemplateCb,
                                 YamatoVPNProfile yamatoVPNProfile);


    interface DownloadProfileTemplateCb {
        void getResult(boolean success);
    }
}
