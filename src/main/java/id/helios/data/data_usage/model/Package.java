/*
 * A plain holder for one listed app, with no logic. data_mobile and data_wifi carry the amounts as
 * display text, while data_sort_mobile and data_sort_wifi carry the byte counts used for ordering.
 * Each pair should be set from the same figure, or the shown order will not match the shown text.
 */
package id.helios.data.data_usage.model;

/**
 * One installed app with its traffic in the window: the figures as display text and as bytes for
 * sorting.
 */
public class Package {
    private String name;
    private String packageName;
    private String data_mobile;
    private String data_wifi;
    /**
     * Stays 0 until set, which ranks the app as having no traffic.
     */
    private long data_sort_mobile;
    private long data_sort_wifi;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getData_mobile() {
        return data_mobile;
    }

    public void setData_mobile(String data_mobile) {
        this.data_mobile = data_mobile;
    }

    public String getData_wifi() {
        return data_wifi;
    }

    public void setData_wifi(String data_wifi) {
        this.data_wifi = data_wifi;
    }

    public long getData_sort_mobile() {
        return data_sort_mobile;
    }

    public void setData_sort_mobile(long data_sort_mobile) {
        this.data_sort_mobile = data_sort_mobile;
    }

    public long getData_sort_wifi() {
        return data_sort_wifi;
    }

    public void setData_sort_wifi(long data_sort_wifi) {
        this.data_sort_wifi = data_sort_wifi;
    }
}
