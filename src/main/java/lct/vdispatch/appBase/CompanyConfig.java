package lct.vdispatch.appBase;

import lct.vdispatch.appBase.utils.Country;

/**
 * The company's settings: its backend and its country.
 */
public class CompanyConfig {

    /**
     * The backend the app talks to. Paths in PlexussService are relative, so it ends in "/". It
     * points at this machine (the backend stand-in's default address) unless the system property
     * company.baseUrl says otherwise; tests assign the field to the backend they start.
     */
    public static String BASE_URL_COMPANY = System.getProperty("company.baseUrl", "http://localhost:8080/");

    /**
     * Region used when the server gives none by IP.
     */
    public static String FIXED_REGION_CODE = "US";

    /**
     * The country of FIXED_REGION_CODE, for when the country list has no match or cannot be read.
     */
    public static Country getDefaultCountry() {
        // A new object on each call, so a caller that edits it leaves the default unchanged.
        Country country = new Country();
        country.setCode(FIXED_REGION_CODE);
        // Name and dial code are fixed here; changing FIXED_REGION_CODE does not change them.
        country.setName("United States");
        country.setDialCode("+1");
        return country;
    }
}
