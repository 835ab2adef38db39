package com.oblavan.downloadmanager;

/**
 * Builder-style settings: every setter returns this so calls can be chained. The constructor's
 * defaults match the initial static values in ConfigStatic, but no setter here writes to
 * ConfigStatic.
 */
public class Config {
    private String notificationChannelId;
    private int notificationIcon;

    private String defaultDownloadDir;

    private boolean enableActivityIntent;
    private boolean enableNotifications;
    private boolean enableActivityActionButtons;
    private boolean allowAddActionFromActivity;

    public Config() {
        // The same string serves as the channel id, and the setter's doc calls it the channel
        // name.
        notificationChannelId = "File Downloader";
        notificationIcon = android.R.drawable.stat_sys_download_done;

        defaultDownloadDir = ConfigStatic.getDefaultDownloadDir();

        // All four switches start enabled, so a caller opts out rather than in.
        enableActivityIntent = true;
        enableNotifications = true;
        enableActivityActionButtons = true;
        allowAddActionFromActivity = true;
    }

    /**
     * Notification channel name.
     * @param notificationChannelId channel name
     * @return this object
     */
    public Config setNotificationChannelId(String notificationChannelId) {
        this.notificationChannelId = notificationChannelId;
        return this;
    }

    /**
     * Notification icon
     * @param notificationIcon notification icon. By default it's android.R.drawable.stat_sys_download_done
     * @return this object
     */
    public Config setNotificationIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
        return this;
    }

    /**
     * Enable activity intent.
     * @param enableActivityIntent activity intent is enabled
     * @return this object
     */
    public Config setEnableActivityIntent(boolean enableActivityIntent) {
        this.enableActivityIntent = enableActivityIntent;
        return this;
    }

    /**
     * Enable notifications from the download service.
     * @param enableNotifications notifications are enabled
     * @return this object
     */
    public Config setEnableNotifications(boolean enableNotifications) {
        this.enableNotifications = enableNotifications;
        return this;
    }

    public String getNotificationChannelId() {
        return notificationChannelId;
    }

    public int getNotificationIcon() {
        return notificationIcon;
    }

    public boolean isEnableActivityIntent() {
        return enableActivityIntent;
    }

    public boolean isEnableNotifications() {
        return enableNotifications;
    }

    public boolean isEnableActivityActionButtons() {
        return enableActivityActionButtons;
    }

    /**
     * Enables action buttons to interact with activity
     * @param enableActivityActionButtons enable action buttons
     * @return this object
     */
    public Config setEnableActivityActionButtons(boolean enableActivityActionButtons) {
        this.enableActivityActionButtons = enableActivityActionButtons;
        return this;
    }

    public boolean isAllowAddActionFromActivity() {
        return allowAddActionFromActivity;
    }

    /**
     * Enable action button to add new files to download
     * @param allowAddActionFromActivity enable action button to add new files to download
     * @return this object
     */
    public Config setAllowAddActionFromActivity(boolean allowAddActionFromActivity) {
        this.allowAddActionFromActivity = allowAddActionFromActivity;
        return this;
    }

    public String getDefaultDownloadDir() {
        return defaultDownloadDir;
    }

    /**
     * Download directory for activity action to add new files to download
     * @param defaultDownloadDir default directory
     * @return this object
     */
    public Config setDefaultDownloadDir(String defaultDownloadDir) {
        this.defaultDownloadDir = defaultDownloadDir;
        return this;
    }
}
