/*
 * Serializable bean of five strings with plain getters and setters; each field starts null and
 * stays null until its setter runs, and nothing is validated, trimmed or copied.
 */
package com.pelsavio.Login;

import java.io.Serializable;

/**
 * What the first create-account page collected, handed to the password page as an intent extra.
 */
public class UserAccountInfo implements Serializable {

    /**
     * No serialVersionUID is declared, so Java derives one from the class shape, and adding,
     * removing or retyping a field changes it.
     */
    private String email;
    private String nameFirst;
    private String nameSecond;
    private String phone;
    private String locationId;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNameFirst() {
        return nameFirst;
    }

    public void setNameFirst(String nameFirst) {
        this.nameFirst = nameFirst;
    }

    public String getNameSecond() {
        return nameSecond;
    }

    public void setNameSecond(String nameSecond) {
        this.nameSecond = nameSecond;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }
}
