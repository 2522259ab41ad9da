/*
 * Carries one item to share as a Serializable extra, so every field except imageUri travels with
 * it. The constructors set the title, texts, link and image URL. Everything else, including the
 * entity, the Twitter action and the status id, is filled in through setters and stays null or 0
 * until set. imageUri is transient, so a copy rebuilt from the extra has no Uri until one is set
 * again.
 */
package be.torlenix.congres.sharing;

import android.net.Uri;

import be.torlenix.congres.models.mainmodels.ImageModel;

import java.io.Serializable;

/**
 * What a details screen hands to ShareActivity under "message_object": the texts and links of the
 * item, the image to attach and, for Twitter, the action to run.
 */
public class ObjectToShare implements Serializable {

    /**
     * NEWS is the only entity value.
     */
    public enum Entity { NEWS }

    /**
     * Filled only by the constructors. imageUrl can also be replaced later through setImageUrl.
     */
    private String title, fullInfo, linkUrl, linkTitle, imageUrl;
    private String briefInfo, pdfUrl, location, contactPerson, date, time, price;
    private String webSite2, webSite3, email, phone, address, linkedId, twitter, facebook;
    private String twitterStatusId;
    /**
     * Stays 0 when setImageId is never called.
     */
    private int imageId;
    /**
     * Can be set but not read back.
     */
    private Entity entity;
    /**
     * Serialized along with the other fields, so the Twitter screen gets back the action the
     * details screen chose.
     */
    private TwitterModel.TwitterAction twitterAction;
    /** Set by ShareActivity once the image is on disk; a Uri does not serialize. */
    private transient Uri imageUri;

    public ObjectToShare(String title, String fullInfo, String linkUrl, String linkTitle, String imageUrl) {
        this.title = title;
        this.fullInfo = fullInfo;
        this.linkUrl = linkUrl;
        this.linkTitle = linkTitle;
        this.imageUrl = imageUrl;
    }

    public ObjectToShare(String title, String fullInfo, String linkUrl, String linkTitle, ImageModel image) {
        // A null image gives a null imageUrl, the same as passing a null string to the first
        // constructor.
        this(title, fullInfo, linkUrl, linkTitle, image != null ? image.getUrl() : null);
    }

    public String getTitle() { return title; }
    public String getFullInfo() { return fullInfo; }
    public String getLinkUrl() { return linkUrl; }
    public String getImageUrl() { return imageUrl; }
    /**
     * Lets ShareActivity or a caller replace the URL after construction, for example with a
     * different image to attach.
     */
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getBriefInfo() { return briefInfo; }
    public void setBriefInfo(String briefInfo) { this.briefInfo = briefInfo; }
    public String getPdfUrl() { return pdfUrl; }
    public void setPdfUrl(String pdfUrl) { this.pdfUrl = pdfUrl; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getContactPerson() { return contactPerson; }
    public void setContactPerson(String contactPerson) { this.contactPerson = contactPerson; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getWebSite2() { return webSite2; }
    public void setWebSite2(String webSite2) { this.webSite2 = webSite2; }
    public String getWebSite3() { return webSite3; }
    public void setWebSite3(String webSite3) { this.webSite3 = webSite3; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getLinkedId() { return linkedId; }
    public void setLinkedId(String linkedId) { this.linkedId = linkedId; }
    public String getTwitter() { return twitter; }
    public void setTwitter(String twitter) { this.twitter = twitter; }
    public String getFacebook() { return facebook; }
    public void setFacebook(String facebook) { this.facebook = facebook; }
    public int getImageId() { return imageId; }
    public void setImageId(int imageId) { this.imageId = imageId; }
    public void setEntity(Entity entity) { this.entity = entity; }
    /**
     * Null until setImageUri is called, and null again in any copy read back from serialized form,
     * because the field is transient.
     */
    public Uri getImageUri() { return imageUri; }
    public void setImageUri(Uri imageUri) { this.imageUri = imageUri; }
    public TwitterModel.TwitterAction getTwitterAction() { return twitterAction; }
    public void setTwitterAction(TwitterModel.TwitterAction twitterAction) { this.twitterAction = twitterAction; }
    /**
     * Kept as a string, not a number, and null unless a caller sets it.
     */
    public String getTwitterStatusId() { return twitterStatusId; }
    public void setTwitterStatusId(String twitterStatusId) { this.twitterStatusId = twitterStatusId; }
}
