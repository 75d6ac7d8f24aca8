/*
 * Models one game server entry in the game list. It keeps the server's fixed identity,
 * locale-dependent display text, and a keyed set of server locations in display order. It also
 * tracks how long the server has been selected. bind stores the caller's names and location, then
 * derives resolvedName and summary from them. setSelected starts or stops the timer based on
 * SystemClock.elapsedRealtime and can report the change to GameServiceClient. launch hands this
 * item to a LaunchTask. Items sort in ascending sortOrder.
 */
package cn.valnetia.gamemaster.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.ui.AccelPromptHelper;
import cn.valnetia.gamemaster.ui.FragmentMain;
import cn.valnetia.gamemaster.ui.launch.LaunchTask;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.data.AccelGame;
import com.dalvolin.common.data.GameServerLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 游戏服务器对象
 */
public class GameServerItem implements Comparable {

    @NonNull
    private final String serverId;
    @NonNull
    private final String defaultName;
    @NonNull
    private final LocationType settings;
    @Nullable
    private String displayName;
    @Nullable
    private String alias;
    @Nullable
    private String summary;
    @Nullable
    private GameServerLocation location;
    @Nullable
    private String remark;

    private String title;
    private List<String> orderedKeys;

    private Drawable icon;
    /**
     * Stays -1 until setSortOrder is called, so unordered items sort before any item with a
     * non-negative order.
     */
    private int sortOrder = -1;
    private int weight = 1;
    private int priority;
    private boolean pinned;
    private boolean favorite = false;
    private boolean visible = false;
    private boolean online = false;
    private boolean active;
    private boolean checked = false;

    /**
     * Created lazily by addLocation and keyed by the locale-chosen location name; orderedKeys
     * holds the same keys in display order.
     */
    private Map<String, GameServerLocation> locations;

    private LaunchTask task;

    private boolean selected;
    private boolean testing;
    private boolean finished;

    /**
     * Duration is measured in seconds, while selectedAt and startTime hold milliseconds.
     */
    private long duration;
    private long startTime;
    /**
     * Holds the elapsed-realtime mark at which selection began; 0 means no timing is running.
     */
    private long selectedAt;
    private String rawTags;
    private String resolvedName;

    public GameServerItem(@NonNull String serverId, @NonNull String defaultName, @NonNull LocationType settings) {
        this.serverId = serverId;
        this.defaultName = defaultName;
        this.settings = settings;
    }

    public void setLocation(@Nullable GameServerLocation location) {
        this.location = location;
    }

    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public String getAlias() {
        return alias;
    }

    public boolean isValid() {
        return true;
    }

    @NonNull
    public String getServerId() {
        return serverId;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    @NonNull
    public String getDefaultName() {
        return defaultName;
    }

    @NonNull
    public LocationType getSettings() {
        return settings;
    }

    public boolean isSelected() {
        return selected;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getSelectedAt() {
        return selectedAt;
    }

    /**
     * While selected, the duration is recomputed on each call so it keeps growing; otherwise the
     * value frozen at deselection or set externally is returned.
     */
    public long getDuration() {
        if (selected) {
            this.updateDuration();
        }
        return this.duration;
    }

    /**
     * With no location map this reports 1 rather than 0, counting the single current location
     * slot.
     */
    public int getLocationCount() {
        if (locations == null) {
            return 1;
        } else {
            return locations.size();
        }
    }

    /**
     * Converts the milliseconds since selectedAt to whole seconds; for example, selectedAt 10000
     * and now 75500 give 65.
     */
    void updateDuration() {
        this.duration = (this.selectedAt > 0)
                ? (elapsedRealtime() - this.selectedAt) / 1000
                : 0L;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * 设定服务器是否选中
     *
     * @param value  为true时，设定选中，为false时，则取消选中
     * @param notify 为true时，加速器启停通知SDK
     */
    public void setSelected(boolean value, boolean notify) {
        // The timer changes only on a real state change, so repeated calls with the same value do
        // not restart the count.
        if (this.selected != value) {
            this.selected = value;
            if (value) {
                this.duration = 0;
                this.selectedAt = elapsedRealtime();
            } else {
                // The final duration must be computed before selectedAt is cleared, because
                // updateDuration returns 0 once selectedAt is 0.
                updateDuration();
                this.selectedAt = 0L;
            }
        }
        // The notification is sent whether or not the state changed, and it reports the current
        // location name or null.
        if (notify) {
            GameServiceClient.setIsAccel2(serverId, (location == null) ? null : location.getName(), value, "DalvolinGame");
        }
        // Deselecting also ends any test in progress, even if the item was already unselected.
        if (!value) {
            setTesting(false);
        }
    }

    /**
     * Rebuilds the timer from the wall-clock startTime and shifts selectedAt back by the same
     * span, so later updateDuration calls continue from that origin. For example, a start 90000 ms
     * ago gives a duration of 90 and selectedAt = now - 90000.
     */
    public void refreshDuration() {
        long elapsed = System.currentTimeMillis() - startTime;
        this.duration = elapsed / 1000;
        this.selectedAt = elapsedRealtime() - elapsed;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    void markFinished() {
        finished = true;
    }

    @Override
    public int compareTo(@NonNull Object serverItem) {
        return compareWith((GameServerItem) serverItem);
    }

    public int compareWith(@NonNull GameServerItem oi) {
        return compareInts(this.sortOrder, oi.getSortOrder());
    }

    /**
     * Returns a negative, zero or positive value by subtraction, giving ascending order.
     */
    public static int compareInts(int lhs, int rhs) {
        return lhs - rhs;
    }

    private static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    public boolean isTesting() {
        return testing;
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    @Nullable
    public GameServerLocation getLocation() {
        return location;
    }

    /**
     * The raw displayName and alias are stored as given. Only the resolved name applies the locale
     * choice and the fallback to defaultName.
     */
    public void bind(Context context,
                     @Nullable GameServerLocation location,
                     @Nullable String displayName,
                     @Nullable String alias,
                     @Nullable String subTitle1,
                     @Nullable String subTitle2) {
        this.location = location;
        this.displayName = displayName;
        this.alias = alias;
        // A Chinese locale prefers displayName, and any other locale prefers alias; an empty
        // choice falls back to defaultName.
        if (UiUtils.isChineseLocale(context)) {
            displayName = !TextUtils.isEmpty(displayName) ? displayName : defaultName;
        } else {
            displayName = !TextUtils.isEmpty(alias) ? alias : defaultName;
        }
        setResolvedName(displayName);
        // buildSummary reads this.location, so the location must be assigned before this call.
        buildSummary(subTitle1, subTitle2);
    }

    /**
     * Joins the location description and both parts, skipping empty ones, with ";" between them.
     * For example, "East" and "Fast" become "East;Fast", and no non-empty part gives null.
     */
    private void buildSummary(@Nullable String part1, @Nullable String part2) {
        StringBuilder builder = new StringBuilder();
        if (location != null && !TextUtils.isEmpty(location.getDescription())) {
            builder.append(location.getDescription());
            builder.append(";");
        }
        if (!TextUtils.isEmpty(part1)) {
            builder.append(part1);
            builder.append(";");
        }
        if (!TextUtils.isEmpty(part2)) {
            builder.append(part2);
            builder.append(";");
        }
        String s = builder.toString();
        // Drops the trailing separator that the last appended part left behind.
        this.summary = !TextUtils.isEmpty(s) ? s.substring(0, s.length() - 1) : null;
    }

    private void setResolvedName(@NonNull String s) {
        resolvedName = s;
    }

    /**
     * Falls back to defaultName and caches it when bind has not run or resolved to an empty name.
     */
    public String getResolvedName() {
        if (TextUtils.isEmpty(resolvedName)) {
            resolvedName = defaultName;
        }
        return resolvedName;
    }

    @Nullable
    public String getSummary() {
        return summary;
    }

    public String getLocationName() {
        GameServerLocation location = this.location;
        return (location == null) ? null : location.getName();
    }

    @Nullable
    public String getLocationEnglishName() {
        GameServerLocation location = this.location;
        return (location == null) ? null : location.getEnglishName();
    }

    public int getWeight() {
        return weight;
    }

    void setWeight(int weight) {
        this.weight = weight;
    }

    @Nullable
    public String getRemark() {
        return remark;
    }

    public void setRemark(@Nullable String remark) {
        this.remark = remark;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Marks the item checked before the task starts, so the task sees it as checked when it
     * receives this item.
     */
    public void launch(LaunchTask task, Activity activity, AccelPromptHelper accelPromptHelper, FragmentMain callback) {
        setChecked(true);
        this.task = task;
        task.start(activity, accelPromptHelper, this, callback);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * 加速列表把该游戏标为隐藏时为 true；不在加速列表中的游戏不算隐藏
     */
    public boolean isHidden() {
        // Looks the game up in the shared AccelGameList by serverId and defaultName; a missing
        // list or missing game counts as not hidden.
        AccelGameList accelGameList = AccelGameList.getInstance();
        AccelGame accelGame = accelGameList == null ? null : accelGameList.findGame(serverId, defaultName);
        return accelGame != null && accelGame.isHidden();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getRawTags() {
        return rawTags;
    }

    /**
     * Returns null for empty tags; otherwise it splits on commas, so "a,b" gives two tags.
     */
    @Nullable
    public String[] getTags() {
        if (TextUtils.isEmpty(rawTags)) {
            return null;
        }
        String[] tags = null;
        try {
            tags = rawTags.split(",");
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return tags;
    }

    public void setRawTags(@Nullable String rawTags) {
        this.rawTags = rawTags;
    }

    public List<String> getOrderedKeys() {
        return this.orderedKeys;
    }

    public Map<String, GameServerLocation> getLocations() {
        return this.locations;
    }

    /**
     * A null argument clears the current location and returns without touching the map or key
     * order.
     */
    public void addLocation(@Nullable GameServerLocation gsl, boolean makeChecked) {
        if (gsl == null) {
            location = gsl;
            return;
        }
        if (locations == null)
            locations = new HashMap<>();

        Context context = UiUtils.getNonNullContext(null);
        // The key is the Chinese name in a Chinese locale and the English name otherwise, falling
        // back to the Chinese name when that is empty. A location with the same key replaces the
        // earlier one.
        String sName = UiUtils.isChineseLocale(context) ? gsl.getName() : gsl.getEnglishName();
        if (TextUtils.isEmpty(sName))
            sName = gsl.getName();
        locations.put(sName, gsl);
		/*
		 * 保持一个有序的key 列表，方便ui 层显示
		 */
        if (orderedKeys == null)
            orderedKeys = new ArrayList<>();
        // The key is removed first so it is never listed twice. For example, keys [A, B] plus B
        // with makeChecked become [B, A], and B becomes the current location.
        orderedKeys.remove(sName);
        if (makeChecked) {
            orderedKeys.add(0, sName); // 置顶
            location = gsl;
        } else {
            orderedKeys.add(sName); // 追加
        }
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
}
