/*
 * Plain holder of the user's id, name, email and phone, with a getter and setter for each and no
 * checks. CartAddressFragment sends the id when it loads addresses.
 */
package com.ixdedex.schimag.schimag.modal;

/**
 * The signed-in user, stored by DbHelper as Gson JSON.
 */
public class User {
    private String id;
    private String name;
    private String email;
    private String phone;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
