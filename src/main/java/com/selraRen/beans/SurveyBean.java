/*
 * Holds one survey's settings as an int sid plus a long run of String values, set and read through
 * plain accessors, and moves them between Android components as a Parcelable. writeToParcel writes
 * sid with writeInt and then each String field in declaration order, and the protected Parcel
 * constructor reads them back in that same order, so the two lists must stay in step. CREATOR is
 * the hook Android uses to rebuild an instance from a Parcel. Every String field starts as null
 * under the no-argument constructor, and a null String goes through the Parcel and comes back as
 * null.
 */
package com.selraRen.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * No setter validates anything: each stores whatever it receives, including null, and each getter
 * returns the stored reference, so dates, flags and counts stay as raw text and any parsing is
 * left to callers.
 */
public class SurveyBean implements Parcelable {
    /**
     * The only non-String field. It stays 0 until setSid is called, it is written to the Parcel
     * with writeInt ahead of every String, and toString prints it first.
     */
    private int sid;
    /**
     * Each String field from here down is null until its setter runs. Declaration order is also
     * Parcel order, so a new field must go in at the same position in writeToParcel and in the
     * Parcel constructor.
     */
    private String admin;
    /**
     * The only field besides sid that toString reads, and it reads the field directly rather than
     * through getExpires; a null here prints as the text null.
     */
    private String expires;
    private String startdate;
    private String adminemail;
    private String anonymized;
    private String faxto;
    private String format;
    private String savetimings;
    private String template;
    private String language;
    private String additional_languages;
    private String datestamp;
    private String usecookie;
    private String allowregister;
    private String allowsave;
    /**
     * Kept as a String like the rest, so any number in it is stored and parcelled unparsed, with
     * no range check.
     */
    private String autonumber_start;
    private String autoredirect;
    private String allowprev;
    private String printanswers;
    private String ipaddr;
    private String refurl;
    private String publicstatistics;
    private String publicgraphs;
    private String listpublic;
    private String htmlemail;
    private String sendconfirmation;
    private String tokenanswerspersistence;
    private String assessments;
    private String usecaptcha;
    private String usetokens;
    private String bounce_email;
    private String attributedescriptions;
    private String emailresponseto;
    private String emailnotificationto;
    private String tokenlength;
    private String showxquestions;
    private String showgroupinfo;
    private String shownoanswer;
    private String showqnumcode;
    private String bouncetime;
    private String bounceprocessing;
    private String bounceaccounttype;
    private String bounceaccounthost;
    private String bounceaccountpass;
    private String bounceaccountencryption;
    private String bounceaccountuser;
    private String showwelcome;
    private String showprogress;
    private String questionindex;
    private String navigationdelay;
    private String nokeyboard;
    private String alloweditaftercompletion;
    private String googleanalyticsstyle;
    private String googleanalyticsapikey;

    /**
     * Returns the primitive, so an unset id reads as 0 rather than null, unlike every String
     * getter in this class.
     */
    public int getSid() {
        return sid;
    }

    /**
     * Accepts any int, including 0 or negatives, and the value is carried unchanged through
     * writeToParcel and back.
     */
    public void setSid(int sid) {
        this.sid = sid;
    }

    /**
     * Like every getter below, returns the field as stored, with no copy and no default, so it is
     * null until setAdmin supplies a value or a Parcel holding one is read.
     */
    public String getAdmin() {
        return admin;
    }

    /**
     * Like the other setters, stores the argument as is; null is allowed and travels through the
     * Parcel as null.
     */
    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public String getAdminemail() {
        return adminemail;
    }

    public void setAdminemail(String adminemail) {
        this.adminemail = adminemail;
    }

    public String getAnonymized() {
        return anonymized;
    }

    public void setAnonymized(String anonymized) {
        this.anonymized = anonymized;
    }

    public String getFaxto() {
        return faxto;
    }

    public void setFaxto(String faxto) {
        this.faxto = faxto;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getSavetimings() {
        return savetimings;
    }

    public void setSavetimings(String savetimings) {
        this.savetimings = savetimings;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAdditional_languages() {
        return additional_languages;
    }

    public void setAdditional_languages(String additional_languages) {
        this.additional_languages = additional_languages;
    }

    public String getDatestamp() {
        return datestamp;
    }

    public void setDatestamp(String datestamp) {
        this.datestamp = datestamp;
    }

    public String getUsecookie() {
        return usecookie;
    }

    public void setUsecookie(String usecookie) {
        this.usecookie = usecookie;
    }

    public String getAllowregister() {
        return allowregister;
    }

    public void setAllowregister(String allowregister) {
        this.allowregister = allowregister;
    }

    public String getAllowsave() {
        return allowsave;
    }

    public void setAllowsave(String allowsave) {
        this.allowsave = allowsave;
    }

    public String getAutonumber_start() {
        return autonumber_start;
    }

    public void setAutonumber_start(String autonumber_start) {
        this.autonumber_start = autonumber_start;
    }

    public String getAutoredirect() {
        return autoredirect;
    }

    public void setAutoredirect(String autoredirect) {
        this.autoredirect = autoredirect;
    }

    public String getAllowprev() {
        return allowprev;
    }

    public void setAllowprev(String allowprev) {
        this.allowprev = allowprev;
    }

    public String getPrintanswers() {
        return printanswers;
    }

    public void setPrintanswers(String printanswers) {
        this.printanswers = printanswers;
    }

    public String getIpaddr() {
        return ipaddr;
    }

    public void setIpaddr(String ipaddr) {
        this.ipaddr = ipaddr;
    }

    public String getRefurl() {
        return refurl;
    }

    public void setRefurl(String refurl) {
        this.refurl = refurl;
    }

    public String getPublicstatistics() {
        return publicstatistics;
    }

    public void setPublicstatistics(String publicstatistics) {
        this.publicstatistics = publicstatistics;
    }

    public String getPublicgraphs() {
        return publicgraphs;
    }

    public void setPublicgraphs(String publicgraphs) {
        this.publicgraphs = publicgraphs;
    }

    public String getListpublic() {
        return listpublic;
    }

    public void setListpublic(String listpublic) {
        this.listpublic = listpublic;
    }

    public String getHtmlemail() {
        return htmlemail;
    }

    public void setHtmlemail(String htmlemail) {
        this.htmlemail = htmlemail;
    }

    public String getSendconfirmation() {
        return sendconfirmation;
    }

    public void setSendconfirmation(String sendconfirmation) {
        this.sendconfirmation = sendconfirmation;
    }

    public String getTokenanswerspersistence() {
        return tokenanswerspersistence;
    }

    public void setTokenanswerspersistence(String tokenanswerspersistence) {
        this.tokenanswerspersistence = tokenanswerspersistence;
    }

    public String getAssessments() {
        return assessments;
    }

    public void setAssessments(String assessments) {
        this.assessments = assessments;
    }

    public String getUsecaptcha() {
        return usecaptcha;
    }

    public void setUsecaptcha(String usecaptcha) {
        this.usecaptcha = usecaptcha;
    }

    public String getUsetokens() {
        return usetokens;
    }

    public void setUsetokens(String usetokens) {
        this.usetokens = usetokens;
    }

    public String getBounce_email() {
        return bounce_email;
    }

    public void setBounce_email(String bounce_email) {
        this.bounce_email = bounce_email;
    }

    public String getAttributedescriptions() {
        return attributedescriptions;
    }

    public void setAttributedescriptions(String attributedescriptions) {
        this.attributedescriptions = attributedescriptions;
    }

    public String getEmailresponseto() {
        return emailresponseto;
    }

    public void setEmailresponseto(String emailresponseto) {
        this.emailresponseto = emailresponseto;
    }

    public String getEmailnotificationto() {
        return emailnotificationto;
    }

    public void setEmailnotificationto(String emailnotificationto) {
        this.emailnotificationto = emailnotificationto;
    }

    public String getTokenlength() {
        return tokenlength;
    }

    public void setTokenlength(String tokenlength) {
        this.tokenlength = tokenlength;
    }

    public String getShowxquestions() {
        return showxquestions;
    }

    public void setShowxquestions(String showxquestions) {
        this.showxquestions = showxquestions;
    }

    public String getShowgroupinfo() {
        return showgroupinfo;
    }

    public void setShowgroupinfo(String showgroupinfo) {
        this.showgroupinfo = showgroupinfo;
    }

    public String getShownoanswer() {
        return shownoanswer;
    }

    public void setShownoanswer(String shownoanswer) {
        this.shownoanswer = shownoanswer;
    }

    public String getShowqnumcode() {
        return showqnumcode;
    }

    public void setShowqnumcode(String showqnumcode) {
        this.showqnumcode = showqnumcode;
    }

    public String getBouncetime() {
        return bouncetime;
    }

    public void setBouncetime(String bouncetime) {
        this.bouncetime = bouncetime;
    }

    public String getBounceprocessing() {
        return bounceprocessing;
    }

    public void setBounceprocessing(String bounceprocessing) {
        this.bounceprocessing = bounceprocessing;
    }

    public String getBounceaccounttype() {
        return bounceaccounttype;
    }

    public void setBounceaccounttype(String bounceaccounttype) {
        this.bounceaccounttype = bounceaccounttype;
    }

    public String getBounceaccounthost() {
        return bounceaccounthost;
    }

    public void setBounceaccounthost(String bounceaccounthost) {
        this.bounceaccounthost = bounceaccounthost;
    }

    public String getBounceaccountpass() {
        return bounceaccountpass;
    }

    public void setBounceaccountpass(String bounceaccountpass) {
        this.bounceaccountpass = bounceaccountpass;
    }

    public String getBounceaccountencryption() {
        return bounceaccountencryption;
    }

    public void setBounceaccountencryption(String bounceaccountencryption) {
        this.bounceaccountencryption = bounceaccountencryption;
    }

    public String getBounceaccountuser() {
        return bounceaccountuser;
    }

    public void setBounceaccountuser(String bounceaccountuser) {
        this.bounceaccountuser = bounceaccountuser;
    }

    public String getShowwelcome() {
        return showwelcome;
    }

    public void setShowwelcome(String showwelcome) {
        this.showwelcome = showwelcome;
    }

    public String getShowprogress() {
        return showprogress;
    }

    public void setShowprogress(String showprogress) {
        this.showprogress = showprogress;
    }

    public String getQuestionindex() {
        return questionindex;
    }

    public void setQuestionindex(String questionindex) {
        this.questionindex = questionindex;
    }

    public String getNavigationdelay() {
        return navigationdelay;
    }

    public void setNavigationdelay(String navigationdelay) {
        this.navigationdelay = navigationdelay;
    }

    public String getNokeyboard() {
        return nokeyboard;
    }

    public void setNokeyboard(String nokeyboard) {
        this.nokeyboard = nokeyboard;
    }

    public String getAlloweditaftercompletion() {
        return alloweditaftercompletion;
    }

    public void setAlloweditaftercompletion(String alloweditaftercompletion) {
        this.alloweditaftercompletion = alloweditaftercompletion;
    }

    public String getGoogleanalyticsstyle() {
        return googleanalyticsstyle;
    }

    public void setGoogleanalyticsstyle(String googleanalyticsstyle) {
        this.googleanalyticsstyle = googleanalyticsstyle;
    }

    public String getGoogleanalyticsapikey() {
        return googleanalyticsapikey;
    }

    public void setGoogleanalyticsapikey(String googleanalyticsapikey) {
        this.googleanalyticsapikey = googleanalyticsapikey;
    }

    /**
     * Concatenates sid, the literal text " Expires on" and expires with nothing between "on" and
     * the value, so sid 7 with expires null yields "7 Expires onnull". Every other field is left
     * out.
     */
    @Override
    public String toString() {
        return sid + " Expires on" + expires;
    }

    /**
     * Returns 0 because the Parcel holds only an int and Strings, none of them file descriptors,
     * so no content flags apply.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Ignores flags and writes sid and then each String field in turn. A Parcel stores no field
     * names, so the reader must consume exactly the same sequence of types in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int goes first, which is why the Parcel constructor calls readInt before any
        // readString.
        dest.writeInt(this.sid);
        // From here on every value is written with writeString, which also accepts null.
        dest.writeString(this.admin);
        dest.writeString(this.expires);
        dest.writeString(this.startdate);
        dest.writeString(this.adminemail);
        dest.writeString(this.anonymized);
        dest.writeString(this.faxto);
        dest.writeString(this.format);
        dest.writeString(this.savetimings);
        dest.writeString(this.template);
        dest.writeString(this.language);
        dest.writeString(this.additional_languages);
        dest.writeString(this.datestamp);
        dest.writeString(this.usecookie);
        dest.writeString(this.allowregister);
        dest.writeString(this.allowsave);
        dest.writeString(this.autonumber_start);
        dest.writeString(this.autoredirect);
        dest.writeString(this.allowprev);
        dest.writeString(this.printanswers);
        dest.writeString(this.ipaddr);
        dest.writeString(this.refurl);
        dest.writeString(this.publicstatistics);
        dest.writeString(this.publicgraphs);
        dest.writeString(this.listpublic);
        dest.writeString(this.htmlemail);
        dest.writeString(this.sendconfirmation);
        dest.writeString(this.tokenanswerspersistence);
        dest.writeString(this.assessments);
        dest.writeString(this.usecaptcha);
        dest.writeString(this.usetokens);
        // Underscored names such as bounce_email sit in the same sequence as the rest. Moving any
        // of these lines without moving the matching read would shift every later value into the
        // wrong field.
        dest.writeString(this.bounce_email);
        dest.writeString(this.attributedescriptions);
        dest.writeString(this.emailresponseto);
        dest.writeString(this.emailnotificationto);
        dest.writeString(this.tokenlength);
        dest.writeString(this.showxquestions);
        dest.writeString(this.showgroupinfo);
        dest.writeString(this.shownoanswer);
        dest.writeString(this.showqnumcode);
        dest.writeString(this.bouncetime);
        dest.writeString(this.bounceprocessing);
        dest.writeString(this.bounceaccounttype);
        dest.writeString(this.bounceaccounthost);
        dest.writeString(this.bounceaccountpass);
        dest.writeString(this.bounceaccountencryption);
        dest.writeString(this.bounceaccountuser);
        dest.writeString(this.showwelcome);
        dest.writeString(this.showprogress);
        dest.writeString(this.questionindex);
        dest.writeString(this.navigationdelay);
        dest.writeString(this.nokeyboard);
        dest.writeString(this.alloweditaftercompletion);
        dest.writeString(this.googleanalyticsstyle);
        // The last value written. A field appended to the class needs its writeString after this
        // line and its readString after the last read in the constructor.
        dest.writeString(this.googleanalyticsapikey);
    }

    /**
     * Leaves sid at 0 and every String at null; values are then filled in through the setters.
     */
    public SurveyBean() {
    }

    /**
     * Reads the values back in exactly the order writeToParcel wrote them. Being protected, it is
     * reachable only from this package and subclasses, so other code gets instances from a Parcel
     * through CREATOR.
     */
    protected SurveyBean(Parcel in) {
        // readInt must come first to match the writeInt of sid; putting a readString here instead
        // would misread the whole sequence.
        this.sid = in.readInt();
        // Each readString returns null where null was written, so fields left unset before
        // parcelling are still unset afterwards.
        this.admin = in.readString();
        this.expires = in.readString();
        this.startdate = in.readString();
        this.adminemail = in.readString();
        this.anonymized = in.readString();
        this.faxto = in.readString();
        this.format = in.readString();
        this.savetimings = in.readString();
        this.template = in.readString();
        this.language = in.readString();
        this.additional_languages = in.readString();
        this.datestamp = in.readString();
        this.usecookie = in.readString();
        this.allowregister = in.readString();
        this.allowsave = in.readString();
        this.autonumber_start = in.readString();
        this.autoredirect = in.readString();
        this.allowprev = in.readString();
        this.printanswers = in.readString();
        this.ipaddr = in.readString();
        this.refurl = in.readString();
        this.publicstatistics = in.readString();
        this.publicgraphs = in.readString();
        this.listpublic = in.readString();
        this.htmlemail = in.readString();
        this.sendconfirmation = in.readString();
        this.tokenanswerspersistence = in.readString();
        this.assessments = in.readString();
        this.usecaptcha = in.readString();
        this.usetokens = in.readString();
        this.bounce_email = in.readString();
        this.attributedescriptions = in.readString();
        this.emailresponseto = in.readString();
        this.emailnotificationto = in.readString();
        this.tokenlength = in.readString();
        this.showxquestions = in.readString();
        this.showgroupinfo = in.readString();
        this.shownoanswer = in.readString();
        this.showqnumcode = in.readString();
        this.bouncetime = in.readString();
        this.bounceprocessing = in.readString();
        this.bounceaccounttype = in.readString();
        this.bounceaccounthost = in.readString();
        this.bounceaccountpass = in.readString();
        this.bounceaccountencryption = in.readString();
        this.bounceaccountuser = in.readString();
        this.showwelcome = in.readString();
        this.showprogress = in.readString();
        this.questionindex = in.readString();
        this.navigationdelay = in.readString();
        this.nokeyboard = in.readString();
        this.alloweditaftercompletion = in.readString();
        this.googleanalyticsstyle = in.readString();
        // The final read, matching the final writeString, so everything written for this object
        // has now been read back.
        this.googleanalyticsapikey = in.readString();
    }

    /**
     * The Parcelable contract looks up a public static final field with this exact name to
     * recreate objects, so its name, modifiers and type must stay as they are.
     */
    public static final Creator<SurveyBean> CREATOR = new Creator<SurveyBean>() {
        @Override
        public SurveyBean createFromParcel(Parcel source) {
            return new SurveyBean(source);
        }

        @Override
        public SurveyBean[] newArray(int size) {
            return new SurveyBean[size];
        }
    };
}
