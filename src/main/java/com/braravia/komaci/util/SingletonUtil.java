package com.braravia.komaci.util;

import android.net.Uri;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.braravia.komaci.activity.DashboardActivity;
import com.braravia.komaci.adapter.SponsorshipGridListViewAdapter;
import com.braravia.komaci.adapter.SponsorshipListViewAdapter;
import com.braravia.komaci.listener.OAuthDialogListener;
import com.braravia.komaci.model.AddressState;
import com.braravia.komaci.model.Bank;
import com.braravia.komaci.model.Country;
import com.braravia.komaci.model.Identity;
import com.braravia.komaci.model.Interest;
import com.braravia.komaci.model.Race;
import com.braravia.komaci.model.SocialMedia;
import com.braravia.komaci.model.User;
import com.braravia.komaci.model.Variable;
import com.braravia.komaci.widget.NonSwipeableWithoutAnimationViewPager;
import com.pusher.client.Pusher;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Process-wide state shared by the screens: the downloaded language file, the settings lists,
 * the user being registered, the Pusher client and references to views other screens update.
 * Nothing here survives a restart of the process; CacheManagerUtil keeps what must.
 */
public class SingletonUtil {

    private static SingletonUtil singletonUtil;

    private Map<String, Object> languageMap;

    private Uri deeplink;
    private String oneSignalPlayerId;

    private Pusher pusher;
    private DashboardActivity dashboardActivity;
    private NonSwipeableWithoutAnimationViewPager dashboardViewPager;
    private ViewPager mySponsorshipViewPager;
    private TextView kashEarnedTextView;
    private SponsorshipGridListViewAdapter sponsorshipGridListViewAdapter;
    private SponsorshipListViewAdapter sponsorshipListViewAdapter;

    private User newRegisteringUser;
    private boolean interestsSelected;
    private boolean identitySelected;
    private SocialMedia instagramUser;
    private OAuthDialogListener oauthDialogListener;

    private Variable variable;
    private List<String> genderList;
    private List<Race> raceList;
    private List<Interest> interestList;
    private List<Identity> identityList;
    private List<Country> countryList;
    private List<AddressState> stateList;
    private List<Bank> bankList;

    /**
     * Created on first use. getSingletonUtil returns the same instance.
     */
    public static SingletonUtil getInstance(){
        if(singletonUtil==null){
            singletonUtil=new SingletonUtil();
        }
        return singletonUtil;
    }

    public static SingletonUtil getSingletonUtil(){
        return getInstance();
    }

    /**
     * Returns the language file's text for the key, or "" when no language file is loaded or the
     * key is not in it, so callers can fall back with StringUtil.isNullOrEmpty.
     */
    public String getStringValue(String key){
        if(languageMap==null || !languageMap.containsKey(key)){
            return "";
        }
        return String.valueOf(languageMap.get(key));
    }

    /**
     * Replaces the first "%s" of the text with the value. Example: ("Minimum K$ %s", "50") gives
     * "Minimum K$ 50". Text without "%s" is returned unchanged.
     */
    public String replaceStringValue(String text, String value){
        return text.replaceFirst("%s", Matcher.quoteReplacement(value));
    }

    /**
     * Replaces the first "%s" with the first value and the next "%s" with the second. Example:
     * ("%s post URL %s", "Facebook", "2") gives "Facebook post URL 2".
     */
    public String replaceStringValue(String text, String firstValue, String secondValue){
        return replaceStringValue(replaceStringValue(text, firstValue), secondValue);
    }

    public void setLanguageMap(Map<String, Object> languageMap) {
        this.languageMap = languageMap;
    }

    /**
     * Resets the state of a session (after logout, or when sign-up is left): the user being
     * registered, the settings lists with their selection flags, the Pusher client (disconnected
     * first) and the references to screens. The language file, the pending deep link and the
     * player id are kept, since they belong to the device.
     */
    public void clearResetSingletonData(){
        if(pusher!=null){
            pusher.disconnect();
        }
        pusher=null;
        dashboardActivity=null;
        dashboardViewPager=null;
        mySponsorshipViewPager=null;
        kashEarnedTextView=null;
        sponsorshipGridListViewAdapter=null;
        sponsorshipListViewAdapter=null;

        newRegisteringUser=null;
        interestsSelected=false;
        identitySelected=false;
        instagramUser=null;
        oauthDialogListener=null;

        variable=null;
        genderList=null;
        raceList=null;
        interestList=null;
        identityList=null;
        countryList=null;
        stateList=null;
        bankList=null;
    }

    public Uri getDeeplink() {
        return deeplink;
    }

    public void setDeeplink(Uri deeplink) {
        this.deeplink = deeplink;
    }

    /**
     * OneSignal's id for this install, set by KomaciApp at start.
     */
    public String getOneSignalPlayerId() {
        return oneSignalPlayerId;
    }

    public void setOneSignalPlayerId(String oneSignalPlayerId) {
        this.oneSignalPlayerId = oneSignalPlayerId;
    }

    public Pusher getPusher() {
        return pusher;
    }

    public void setPusher(Pusher pusher) {
        this.pusher = pusher;
    }

    public DashboardActivity getDashboardActivity() {
        return dashboardActivity;
    }

    public void setDashboardActivity(DashboardActivity dashboardActivity) {
        this.dashboardActivity = dashboardActivity;
    }

    public NonSwipeableWithoutAnimationViewPager getDashboardViewPager() {
        return dashboardViewPager;
    }

    public void setDashboardViewPager(NonSwipeableWithoutAnimationViewPager dashboardViewPager) {
        this.dashboardViewPager = dashboardViewPager;
    }

    public ViewPager getMySponsorshipViewPager() {
        return mySponsorshipViewPager;
    }

    public void setMySponsorshipViewPager(ViewPager mySponsorshipViewPager) {
        this.mySponsorshipViewPager = mySponsorshipViewPager;
    }

    public TextView getKashEarnedTextView() {
        return kashEarnedTextView;
    }

    public void setKashEarnedTextView(TextView kashEarnedTextView) {
        this.kashEarnedTextView = kashEarnedTextView;
    }

    public SponsorshipGridListViewAdapter getSponsorshipGridListViewAdapter() {
        return sponsorshipGridListViewAdapter;
    }

    public void setSponsorshipGridListViewAdapter(SponsorshipGridListViewAdapter sponsorshipGridListViewAdapter) {
        this.sponsorshipGridListViewAdapter = sponsorshipGridListViewAdapter;
    }

    public SponsorshipListViewAdapter getSponsorshipListViewAdapter() {
        return sponsorshipListViewAdapter;
    }

    public void setSponsorshipListViewAdapter(SponsorshipListViewAdapter sponsorshipListViewAdapter) {
        this.sponsorshipListViewAdapter = sponsorshipListViewAdapter;
    }

    public User getNewRegisteringUser() {
        return newRegisteringUser;
    }

    public void setNewRegisteringUser(User newRegisteringUser) {
        this.newRegisteringUser = newRegisteringUser;
    }

    public boolean isInterestsSelected() {
        return interestsSelected;
    }

    public void setInterestsSelected(boolean interestsSelected) {
        this.interestsSelected = interestsSelected;
    }

    public void setIdentitySelected(boolean identitySelected) {
        this.identitySelected = identitySelected;
    }

    public void setInstagramUser(SocialMedia instagramUser) {
        this.instagramUser = instagramUser;
    }

    public void setOauthDialogListener(OAuthDialogListener oauthDialogListener) {
        this.oauthDialogListener = oauthDialogListener;
    }

    public Variable getVariable() {
        return variable;
    }

    public void setVariable(Variable variable) {
        this.variable = variable;
    }

    public List<String> getGenderList() {
        return genderList;
    }

    public void setGenderList(List<String> genderList) {
        this.genderList = genderList;
    }

    public List<Race> getRaceList() {
        return raceList;
    }

    public void setRaceList(List<Race> raceList) {
        this.raceList = raceList;
    }

    public List<Interest> getInterestList() {
        return interestList;
    }

    public void setInterestList(List<Interest> interestList) {
        this.interestList = interestList;
    }

    public List<Identity> getIdentityList() {
        return identityList;
    }

    public void setIdentityList(List<Identity> identityList) {
        this.identityList = identityList;
    }

    public List<Country> getCountryList() {
        return countryList;
    }

    public void setCountryList(List<Country> countryList) {
        this.countryList = countryList;
    }

    public List<AddressState> getStateList() {
        return stateList;
    }

    public void setStateList(List<AddressState> stateList) {
        this.stateList = stateList;
    }

    public List<Bank> getBankList() {
        return bankList;
    }

    public void setBankList(List<Bank> bankList) {
        this.bankList = bankList;
    }
}
