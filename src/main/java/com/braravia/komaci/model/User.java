/*
 * Holds one user's account, profile, social, earnings and location data as a plain bean that Gson
 * can fill from JSON and write back, with each annotated field bound to the key named in its
 * @SerializedName. The same object also carries passwords, Facebook login values, a player id, and
 * dialog title and message text. It also has a few unannotated fields used for list display.
 * Accessors read and write fields directly with no checks. The exceptions are the three location
 * setters, which parse text into an int.
 */
package com.braravia.komaci.model;

import com.facebook.AccessToken;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson reads and writes these fields by reflection rather than through the setters. So the parsing
 * in setCountry, setState and setCity only applies to code that calls them. When a key is missing
 * from the JSON, primitives stay at 0 or false and references stay null.
 */
public class User {

    /**
     * A primitive, so a response with no id key yields 0 rather than null, and callers cannot tell
     * "absent" from a real 0.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("profile_name")
    private String profileName;

    @SerializedName("profile_description")
    private String profileDescription;

    @SerializedName("profile_url")
    private String profileUrl;

    @SerializedName("profile_url_open_browser")
    private List<String> profileUrlOpenBrowserList;

    @SerializedName("profile_img_url")
    private String profileImageUrl;

    @SerializedName("profile_share_url")
    private String profileShareUrl;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("mobile_no")
    private String mobileNumber;

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    @SerializedName("new_password")
    private String newPassword;

    @SerializedName("is_social_linked")
    private boolean hasLinkedSocialMedia;

    @SerializedName("is_verified")
    private boolean isVerified;

    @SerializedName("is_first_time_user")
    private boolean isFirstTimeUser;

    @SerializedName("badge_on_notifications")
    private boolean badgeOnNotifications;

    @SerializedName("badge_on_messages")
    private boolean badgeOnMessages;

    /**
     * Filled from a nested JSON object under social_media, and left null when that key is missing.
     */
    @SerializedName("social_media")
    private SocialMediaLinked socialMediaLinked;

    @SerializedName("interests")
    private List<Interest> interestsList;

    @SerializedName("identities")
    private List<Identity> identitiesList;

    @SerializedName("reach")
    private int reach;

    /**
     * Decoded as a float, so a value such as 3.25 keeps its fraction. The int fields around it,
     * such as reach, make Gson fail with a syntax error if the JSON sends a fractional number.
     */
    @SerializedName("engagement_rate")
    private float engagementRate;

    @SerializedName("k_fluence")
    private float kFluence;

    @SerializedName("k_earnings")
    private int kEarnings;

    @SerializedName("cash_out_amount")
    private int cashOutAmount;

    @SerializedName("referral_code")
    private String referralCode;

    @SerializedName("blog_featured_posts")
    private List<FeaturedItem> blogFeaturedPostList;

    @SerializedName("insta_featured_posts")
    private List<FeaturedItem> instaFeaturedPostList;

    @SerializedName("awards")
    private List<FeaturedItem> awardList;

    @SerializedName("kashout")
    private KashOutHistory kashout;

    @SerializedName("token")
    private String token;

    @SerializedName("date_of_birth")
    private String dateOfBirth;

    /**
     * Held as an int even though setCountry takes a String. Gson fills it straight from a JSON
     * number, while code that calls the setter goes through Integer.parseInt; state and city work
     * the same way.
     */
    @SerializedName("country")
    private int country;

    @SerializedName("state")
    private int state;

    @SerializedName("city")
    private int city;

    @SerializedName("gender")
    private String gender;

    @SerializedName("race")
    private int race;

    @SerializedName("lan")
    private String lan;

    @SerializedName("required_upgrade_to_insta_pro_acc")
    private boolean requiredUpgradeToInstaProAcc;

    @SerializedName("required_location")
    private boolean requiredLocation;

    /**
     * Typed as Object, so it holds whatever generic structure Gson builds for the
     * cover_notifications value. That is a map for a JSON object, a list for an array, a Double
     * for a number or a String for text. It is null when the key is absent.
     */
    @SerializedName("cover_notifications")
    private Object coverNotificationsJsonString;

    @SerializedName("manage_social_page_url")
    private String manageSocialPageUrl;

    @SerializedName("user_action_required")
    private Dialog userActionRequired;

    private AccessToken fbAccessToken;

    @SerializedName("old_password")
    private String oldPassword;

    @SerializedName("fb_access_token")
    private String facebookAccessToken;

    @SerializedName("fb_user_id")
    private String facebookUserId;

    @SerializedName("fb_email")
    private String facebookEmail;

    /**
     * Like position and typeTitle below, this field has no annotation and is not transient. So, by
     * Gson's default rules, it is still read and written under its own field name.
     */
    private int recyclerViewType;

    private int position;

    private String typeTitle;

    @SerializedName("player_id")
    private String playerId;

    @SerializedName("title")
    private String dialogTitle;

    /**
     * Gson fills this from either "message" or "status_message" when reading, and if both keys
     * appear, the one read last wins. When writing, it always uses "message".
     */
    @SerializedName(value = "message", alternate = {"status_message"})
    private String dialogMessage;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getProfileShareUrl() {
        return profileShareUrl;
    }

    public void setProfileShareUrl(String profileShareUrl) {
        this.profileShareUrl = profileShareUrl;
    }

    public String getProfileDescription() {
        return profileDescription;
    }

    public void setProfileDescription(String profileDescription) {
        this.profileDescription = profileDescription;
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

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isHasLinkedSocialMedia() {
        return hasLinkedSocialMedia;
    }

    public void setHasLinkedSocialMedia(boolean hasLinkedSocialMedia) {
        this.hasLinkedSocialMedia = hasLinkedSocialMedia;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    public boolean isFirstTimeUser() {
        return isFirstTimeUser;
    }

    public void setFirstTimeUser(boolean firstTimeUser) {
        isFirstTimeUser = firstTimeUser;
    }

    public boolean isBadgeOnNotifications() {
        return badgeOnNotifications;
    }

    public void setBadgeOnNotifications(boolean badgeOnNotifications) {
        this.badgeOnNotifications = badgeOnNotifications;
    }

    public boolean isBadgeOnMessages() {
        return badgeOnMessages;
    }

    public void setBadgeOnMessages(boolean badgeOnMessages) {
        this.badgeOnMessages = badgeOnMessages;
    }

    public SocialMediaLinked getSocialMediaLinked() {
        return socialMediaLinked;
    }

    public void setSocialMediaLinked(SocialMediaLinked socialMediaLinked) {
        this.socialMediaLinked = socialMediaLinked;
    }

    /**
     * Returns the stored list itself rather than a copy, so adding to or removing from the result
     * changes this user's interests.
     */
    public List<Interest> getInterestsList() {
        return interestsList;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show up
     * through getInterestsList.
     */
    public void setInterestsList(List<Interest> interestsList) {
        this.interestsList = interestsList;
    }

    public List<Identity> getIdentitiesList() {
        return identitiesList;
    }

    public void setIdentitiesList(List<Identity> identitiesList) {
        this.identitiesList = identitiesList;
    }

    public int getReach() {
        return reach;
    }

    public void setReach(int reach) {
        this.reach = reach;
    }

    public float getEngagementRate() {
        return engagementRate;
    }

    public void setEngagementRate(float engagementRate) {
        this.engagementRate = engagementRate;
    }

    public float getkFluence() {
        return kFluence;
    }

    public void setkFluence(float kFluence) {
        this.kFluence = kFluence;
    }

    public int getkEarnings() {
        return kEarnings;
    }

    public void setkEarnings(int kEarnings) {
        this.kEarnings = kEarnings;
    }

    public int getCashOutAmount() {
        return cashOutAmount;
    }

    public void setCashOutAmount(int cashOutAmount) {
        this.cashOutAmount = cashOutAmount;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public List<FeaturedItem> getInstaFeaturedPostList() {
        return instaFeaturedPostList;
    }

    public void setInstaFeaturedPostList(List<FeaturedItem> instaFeaturedPostList) {
        this.instaFeaturedPostList = instaFeaturedPostList;
    }

    public List<FeaturedItem> getBlogFeaturedPostList() {
        return blogFeaturedPostList;
    }

    public void setBlogFeaturedPostList(List<FeaturedItem> blogFeaturedPostList) {
        this.blogFeaturedPostList = blogFeaturedPostList;
    }

    public List<FeaturedItem> getAwardList() {
        return awardList;
    }

    public void setAwardList(List<FeaturedItem> awardList) {
        this.awardList = awardList;
    }

    public KashOutHistory getKashout() {
        return kashout;
    }

    public void setKashout(KashOutHistory kashout) {
        this.kashout = kashout;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public int getCountry() {
        return country;
    }

    /**
     * Parses the text with Integer.parseInt, so "42" stores 42 and "-7" stores -7. Null, " 42" or
     * "4.2" throws NumberFormatException and leaves the previous value in place.
     */
    public void setCountry(String country) {
        this.country = Integer.parseInt(country);
    }

    public int getState() {
        return state;
    }

    /**
     * Same parsing as setCountry. "7" becomes 7, while non-numeric text or a number outside the
     * int range, such as "3000000000", throws NumberFormatException before the field changes.
     */
    public void setState(String state) {
        this.state = Integer.parseInt(state);
    }

    public int getCity() {
        return city;
    }

    /**
     * Unlike setRace, which takes an int, this setter and the two above accept text and convert
     * it. A caller passing typed input must be ready to handle NumberFormatException.
     */
    public void setCity(String city) {
        this.city = Integer.parseInt(city);
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getRace() {
        return race;
    }

    public void setRace(int race) {
        this.race = race;
    }

    /**
     * Returns the SDK token object only if setFbAccessToken stored one. It is independent of the
     * string returned by getFacebookAccessToken.
     */
    public AccessToken getFbAccessToken() {
        return fbAccessToken;
    }

    public void setFbAccessToken(AccessToken fbAccessToken) {
        this.fbAccessToken = fbAccessToken;
    }

    public String getFacebookUserId() {
        return facebookUserId;
    }

    public void setFacebookUserId(String facebookUserId) {
        this.facebookUserId = facebookUserId;
    }

    public String getFacebookEmail() {
        return facebookEmail;
    }

    public void setFacebookEmail(String facebookEmail) {
        this.facebookEmail = facebookEmail;
    }

    public int getRecyclerViewType() {
        return recyclerViewType;
    }

    public void setRecyclerViewType(int recyclerViewType) {
        this.recyclerViewType = recyclerViewType;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getTypeTitle() {
        return typeTitle;
    }

    public void setTypeTitle(String typeTitle) {
        this.typeTitle = typeTitle;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getFacebookAccessToken() {
        return facebookAccessToken;
    }

    public void setFacebookAccessToken(String facebookAccessToken) {
        this.facebookAccessToken = facebookAccessToken;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getDialogTitle() {
        return dialogTitle;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public String getDialogMessage() {
        return dialogMessage;
    }

    public void setDialogMessage(String dialogMessage) {
        this.dialogMessage = dialogMessage;
    }

    /**
     * Null unless the JSON carried a user_action_required object or a caller set one, so callers
     * should check before using it.
     */
    public Dialog getUserActionRequired() {
        return userActionRequired;
    }

    public void setUserActionRequired(Dialog userActionRequired) {
        this.userActionRequired = userActionRequired;
    }

    public String getLan() {
        return lan;
    }

    public void setLan(String lan) {
        this.lan = lan;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    /**
     * Returns the stored list, not a copy, and null if profile_url_open_browser was absent from
     * the JSON.
     */
    public List<String> getProfileUrlOpenBrowserList() {
        return profileUrlOpenBrowserList;
    }

    public void setProfileUrlOpenBrowserList(List<String> profileUrlOpenBrowserList) {
        this.profileUrlOpenBrowserList = profileUrlOpenBrowserList;
    }

    public boolean isRequiredUpgradeToInstaProAcc() {
        return requiredUpgradeToInstaProAcc;
    }

    public void setRequiredUpgradeToInstaProAcc(boolean requiredUpgradeToInstaProAcc) {
        this.requiredUpgradeToInstaProAcc = requiredUpgradeToInstaProAcc;
    }

    public boolean isRequiredLocation() {
        return requiredLocation;
    }

    public void setRequiredLocation(boolean requiredLocation) {
        this.requiredLocation = requiredLocation;
    }

    /**
     * Callers must check the runtime type before casting. The value is whatever Gson produced for
     * cover_notifications, or whatever object was last passed to the setter, and may be null.
     */
    public Object getCoverNotificationsJsonString() {
        return coverNotificationsJsonString;
    }

    public void setCoverNotificationsJsonString(Object coverNotificationsJsonString) {
        this.coverNotificationsJsonString = coverNotificationsJsonString;
    }

    public String getManageSocialPageUrl() {
        return manageSocialPageUrl;
    }

    public void setManageSocialPageUrl(String manageSocialPageUrl) {
        this.manageSocialPageUrl = manageSocialPageUrl;
    }
}
