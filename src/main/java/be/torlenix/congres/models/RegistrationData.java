/*
 * Carries the fields of a registration form as a plain mutable bean. Each field has one getter and
 * one setter that read or assign it with no checks, so null and empty values are kept as given. No
 * constructor sets anything. Strings, the Uri and tagsIds start null, the booleans start false and
 * imageId starts at 0.
 */
package be.torlenix.congres.models;

import android.net.Uri;

import java.util.HashSet;

/**
 * The data entered to register or update a networking user, or the code to log in an existing one.
 */
public class RegistrationData {
    private String name;
    private String email;
    private String company;
    private String position;
    /**
     * logoUri, imageChanged and imageId are independent fields. Setting the Uri neither marks the
     * image changed nor clears imageId.
     */
    private Uri logoUri;
    private boolean imageChanged;
    private int imageId;
    private String firstName;
    private String lastName;
    private String nameInsertion;
    private String title;
    private String address;
    private String phone;
    private String webSite;
    private String sector;
    private String expertise;
    private String about;
    private String password;
    private boolean hidden;
    /**
     * This is null until setTagsIds is called, so readers must allow for null.
     */
    private HashSet<Integer> tagsIds;
    private String code;

    public String getName() {
        return name;
    }

    /**
     * name is a separate field from firstName, lastName and nameInsertion. Nothing here builds one
     * from the others.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Uri getLogoUri() {
        return logoUri;
    }

    public void setLogoUri(Uri logoUri) {
        this.logoUri = logoUri;
    }

    public boolean isImageChanged() {
        return imageChanged;
    }

    public void setImageChanged(boolean imageChanged) {
        this.imageChanged = imageChanged;
    }

    /**
     * Returns 0 when no image id was ever set.
     */
    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNameInsertion() {
        return nameInsertion;
    }

    public void setNameInsertion(String nameInsertion) {
        this.nameInsertion = nameInsertion;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public String getSector() {
        return sector;
    }

    public void setSector(String sector) {
        this.sector = sector;
    }

    public String getExpertise() {
        return expertise;
    }

    public void setExpertise(String expertise) {
        this.expertise = expertise;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    /**
     * Returned exactly as stored; the bean does not change or clear it.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Starts false and changes only through this setter.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Returns the stored set itself, so adding or removing ids through the result changes this
     * object.
     */
    public HashSet<Integer> getTagsIds() {
        return tagsIds;
    }

    /**
     * Keeps the caller's set by reference, so later changes to that set show up here.
     */
    public void setTagsIds(HashSet<Integer> tagsIds) {
        this.tagsIds = tagsIds;
    }

    public String getCode() {
        return code;
    }

    /**
     * Stored as given, like every field, with no trimming or check.
     */
    public void setCode(String code) {
        this.code = code;
    }
}
