/*
 * Holds one email address with its id and primary flag; both constructors store an empty string in
 * place of a null address.
 */
package com.bn.nook.social.common.model;

public class EmailData {
    public long id;

    public String email;

    public boolean isPrimary;

    public EmailData(long id, String email, boolean isPrimary) {
        this.email = "";
        this.id = id;
        this.email = email != null ? email : "";
        this.isPrimary = isPrimary;
    }

    public EmailData(String email) {
        this.email = "";
        this.email = email != null ? email : "";
    }
}
