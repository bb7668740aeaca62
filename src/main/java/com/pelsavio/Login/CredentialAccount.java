/*
 * Plain holder that Gson fills by matching each @SerializedName key to a field; the fields are
 * public and unchecked, so a key absent from the JSON leaves its field null, and a missing
 * account_info leaves accountInfo null.
 */
package com.pelsavio.Login;

import com.google.gson.annotations.SerializedName;

/**
 * One account of the SSO credential list (GetCredentialByClienToken), as Gson reads it.
 */
public class CredentialAccount {

    @SerializedName("consumer_account_id")
    public String caid;
    @SerializedName("credential_id")
    public String credentialId;
    @SerializedName("account_info")
    public AccountInfo accountInfo;

    public static class AccountInfo {
        @SerializedName("email")
        public String email;
        @SerializedName("first_name")
        public String firstName;
        @SerializedName("last_name")
        public String lastName;
    }
}
