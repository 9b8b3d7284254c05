/*
 * A serializable bean for one catalogue streaming service: name, icons, genre, countries, packages
 * and install flags, each set through its own setter. The second group of getters exposes the same
 * fields under other names, so several getters read one field: getId, getRegionCode and
 * getServiceId all return serviceId, and getCode, getCountryCode, getSelectedCode,
 * getSelectedCountry and getCountry all return country. Only getSideloadable and isFeatured
 * compute anything, and isFree negates paid.
 */
package model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One streaming service of the catalogue, built from a config app entry (ConfigApp.buildRequest). */
public class ServerEntry implements Serializable {
    private String appName;
    /**
     * Starts as an empty list, and setProxyCountries turns null into an empty list, so
     * getCountries, getCodes and isFeatured never see null.
     */
    private ArrayList<String> countries = new ArrayList<>();
    private boolean selected;
    private String storeUrl;
    private String genre;
    private List<String> locationCaption;
    private String iconLandscape;
    private String iconSquare;
    private boolean nonPortable;
    private int serviceId;
    private boolean installed;
    private String downloadUrl;
    private String countrySwitchMsg;
    private String serviceClickMessage;
    private boolean paid;
    private Map<String, String> countryPackages;
    private String country;
    /**
     * Reads as an empty string rather than null until a package name is set, though setPackageName
     * itself accepts null.
     */
    private String packageName = "";
    private boolean restricted;
    private String asin;

    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public ArrayList<String> getCountries() { return countries; }
    /**
     * Copies the given list into a new ArrayList, so later changes to the caller's list do not
     * reach this entry.
     */
    public void setProxyCountries(List<String> countries) { this.countries = countries == null ? new ArrayList<>() : new ArrayList<>(countries); }
    public void setSelected(boolean selected) { this.selected = selected; }
    public void setStoreUrl(String storeUrl) { this.storeUrl = storeUrl; }
    public void setGenre(String genre) { this.genre = genre; }
    public void setLocationCaption(List<String> locationCaption) { this.locationCaption = locationCaption; }
    public void setIconLandscape(String iconLandscape) { this.iconLandscape = iconLandscape; }
    public void setIconSquare(String iconSquare) { this.iconSquare = iconSquare; }
    public void setNonPortable(boolean nonPortable) { this.nonPortable = nonPortable; }
    public int getServiceId() { return serviceId; }
    public void setServiceId(int serviceId) { this.serviceId = serviceId; }
    public boolean getInstalled() { return installed; }
    public void setInstalled(boolean installed) { this.installed = installed; }
    public String getDownloadUrl() { return downloadUrl; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
    public void setCountrySwitchMsg(String countrySwitchMsg) { this.countrySwitchMsg = countrySwitchMsg; }
    public void setServiceClickMessage(String serviceClickMessage) { this.serviceClickMessage = serviceClickMessage; }
    public boolean isPaid() { return paid; }
    public void setPaid(boolean paid) { this.paid = paid; }
    public Map<String, String> getCountryPackages() { return countryPackages; }
    /**
     * Stored as given, not copied, so changes the caller makes to the map show through
     * getCountryPackages.
     */
    public void setCountryPackages(Map<String, String> countryPackages) { this.countryPackages = countryPackages; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public boolean getRestricted() { return restricted; }
    public void setRestricted(boolean restricted) { this.restricted = restricted; }
    public String getAsin() { return asin; }
    public void setAsin(String asin) { this.asin = asin; }
    /** A service can be sideloaded when its entry carries a download URL. */
    public boolean getSideloadable() { return downloadUrl != null && !downloadUrl.isEmpty(); }

    // The screens and the presenter read these fields under the names below.
    public int getId() { return serviceId; }
    /**
     * Same value as getId and getServiceId.
     */
    public int getRegionCode() { return serviceId; }
    public String getName() { return appName; }
    public String getImageUrl() { return iconSquare; }
    public String getIconUrl() { return iconSquare; }
    public String getLogoUrl() { return iconLandscape; }
    /**
     * Returns the entry's own list, so a caller that modifies it changes the entry and what
     * isFeatured reports.
     */
    public ArrayList<String> getCodes() { return countries; }
    public String getCode() { return country; }
    public String getCountryCode() { return country; }
    public String getSelectedCode() { return country; }
    public String getSelectedCountry() { return country; }
    /** "code=caption" entries. */
    public List<String> getLabels() { return locationCaption; }
    /**
     * Both return the same list as getLabels, which stays null until setLocationCaption is called.
     */
    public List<String> getParameters() { return locationCaption; }
    public List<String> getDomainMappings() { return locationCaption; }
    public String getCategory() { return genre; }
    public String getSupportMessage() { return serviceClickMessage; }
    /** The sideload download URL. */
    public String getDeviceName() { return downloadUrl; }
    public String getPackage() { return packageName; }
    /**
     * isActive and isAvailable both read installed.
     */
    public boolean isActive() { return installed; }
    public boolean isAvailable() { return installed; }
    public boolean isNonPortable() { return nonPortable; }
    /**
     * isFavorite and isSelectionLocked both read nonPortable, the same flag as isNonPortable.
     */
    public boolean isFavorite() { return nonPortable; }
    public boolean isSelectionLocked() { return nonPortable; }
    /**
     * True only with two or more countries: ["US"] gives false, while ["US", "GB"] gives true.
     */
    public boolean isFeatured() { return countries.size() > 1; }
    /**
     * The negation of paid, so a new entry with paid still false counts as free.
     */
    public boolean isFree() { return !paid; }
}
