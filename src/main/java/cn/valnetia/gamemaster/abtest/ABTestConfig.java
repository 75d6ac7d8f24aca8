/*
 * Holds one A/B test configuration: a version string plus an ordered list of weighted schemes,
 * each a lowercased name with a score. Schemes enter through addScheme, which keeps names unique,
 * and selectScheme draws one name with a probability proportional to its score, using a
 * RandomSource that pickScheme backs with java.util.Random. The config and each Scheme implement
 * Parcelable with matching write and read orders, so a config can be marshalled and rebuilt;
 * rebuilding drops schemes that fail Scheme.create and repeats of a name. equals compares the
 * version and the set of schemes regardless of their order.
 */
package cn.valnetia.gamemaster.abtest;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dalvolin.common.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * AB测试的配置
 */
public class ABTestConfig implements Parcelable, Iterable<ABTestConfig.Scheme> {

    /**
     * 随机数
     */
    public interface RandomSource {
        /**
         * Must return a value in [0, max); selectScheme only calls it with max greater than zero
         * and adds one to the result.
         */
        int nextInt(int max);
    }

    /**
     * 每一个测试方案
     */
    public static final class Scheme implements Parcelable {

        /**
         * Always lowercase because the constructor lowercases it, so addScheme's name check treats
         * names that differ only in case as duplicates.
         */
        @NonNull
        private final String name;
        private final int score;

        /**
         * Performs no validation, unlike create; ABTestManager.createDefault calls it directly.
         */
        Scheme(@NonNull final String name, final int score) {
            this.name = name.toLowerCase();
            this.score = score;
        }

        /**
         * 工厂方法
         *
         * @param name  方案名称
         * @param score 方案的得分
         * @return 如果参数合法, 返回一个Scheme实例; 否则返回null
         */
        @Nullable
        public static Scheme create(final String name, final int score) {
            // A score of zero passes this check, giving a scheme that selectScheme can never pick.
            return (TextUtils.isEmpty(name) || score < 0) ? null : new Scheme(name, score);
        }

        @NonNull
        public String getName() {
            return name;
        }

        public int getScore() {
            return score;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Scheme)) {
                return false;
            }
            Scheme _obj = (Scheme) obj;
            // Compares the already lowercased names, so schemes built from "A" and "a" with the
            // same score are equal.
            return this.score == _obj.score && this.name.equals(_obj.name);
        }

        @Override
        public String toString() {
            // Renders as a JSON member, so name a with score 50 becomes "a":50, which
            // ABTestConfig.toString joins into an object.
            return String.format("\"%s\":%d", name, score);
        }

        //---------------------------------------------------------------------
        // Parcelable implement

        public static final Parcelable.Creator<Scheme> CREATOR = new Parcelable.Creator<Scheme>() {
            @Override
            public Scheme createFromParcel(Parcel in) {
                // The name is read before the score to match writeToParcel; the result is null
                // when the name is null or empty or the score is negative, so callers must check
                // it.
                String name = in.readString();
                return Scheme.create(name, in.readInt());
            }

            @Override
            public Scheme[] newArray(int size) {
                return new Scheme[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Field order here must stay in step with createFromParcel.
            out.writeString(name);
            out.writeInt(score);
        }
    }

    private final String version;
    /**
     * Insertion order is kept and decides where a random draw lands; names are unique because the
     * only add in this class goes through addScheme.
     */
    @NonNull
    private final List<Scheme> schemeList;

    /**
     * 构造器
     *
     * @param version 配置的版本号
     */
    public ABTestConfig(@NonNull final String version) {
        this.version = version;
        this.schemeList = new ArrayList<>(3);
    }

    public String getVersion() {
        return version;
    }

    @NonNull
    String pickScheme() {
        return selectScheme(new RandomSource() {
            @Override
            public int nextInt(int max) {
                // A fresh Random is created on each call; selectScheme calls it at most once per
                // pick.
                return (new Random()).nextInt(max);
            }
        });
    }

    /**
     * 基于各方案的score决定一个方案
     *
     * @param random 一个随机数源
     * @return 选中的方案的名称
     */
    @NonNull
    String selectScheme(RandomSource random) {
        // Sums all scores, then maps a draw n in 1..sum onto the schemes by subtracting each score
        // until n reaches zero or below. With a=50, b=50, c=0 the sum is 100: n=50 ends at a
        // (50-50=0), while n=51 passes a (1) and ends at b (-49), so c, with score 0, is never
        // chosen.
        int sum = 0;
        for (Scheme scheme : schemeList) {
            sum += scheme.getScore();
        }
        if (sum > 0) {
            int n = random.nextInt(sum) + 1;
            for (Scheme scheme : schemeList) {
                n -= scheme.getScore();
                if (n <= 0) {
                    return scheme.getName();
                }
            }
        }
        // Reached when the list is empty or every score is zero, since nextInt needs a positive
        // bound.
        return "";
    }

    boolean addScheme(@NonNull final Scheme scheme) {
        // Rejects a scheme whose name is already present, keeping the first one added; the return
        // value tells whether it was stored.
        for (Scheme i : schemeList) {
            if (i.getName().equals(scheme.getName())) {
                return false;
            }
        }
        schemeList.add(scheme);
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32 + schemeList.size() * 16);
        sb.append("{\"").append(version).append("\":{");
        for (Scheme scheme : schemeList) {
            sb.append(scheme.toString()).append(',');
        }
        // The trailing comma after the last scheme is overwritten with the inner closing brace,
        // while an empty list gets a plain brace, giving {"v":{}}.
        if (schemeList.isEmpty()) {
            sb.append('}');
        } else {
            sb.setCharAt(sb.length() - 1, '}');
        }
        sb.append('}');
        return sb.toString();
    }

    //---------------------------------------------------------------------
    // equals()

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ABTestConfig)) {
            return false;
        }
        ABTestConfig _obj = (ABTestConfig) obj;
        // Because each list holds unique names, equal sizes plus every scheme of this list being
        // found in the other mean both hold the same schemes, in any order.
        if (_obj.schemeList.size() != this.schemeList.size()) {
            return false;
        }
        if (!Utils.safeEquals(this.version, _obj.version)) {
            return false;
        }
        for (Scheme scheme : this.schemeList) {
            if (!_obj.schemeList.contains(scheme)) {
                return false;
            }
        }
        return true;
    }

    //---------------------------------------------------------------------
    // Parcelable implement

    protected ABTestConfig(Parcel in) {
        // Reads in the order writeToParcel writes: version, count, then each scheme's name and
        // score.
        this.version = in.readString();
        final int listSize = in.readInt();
        this.schemeList = new ArrayList<>(listSize);
        for (int i = 0; i < listSize; ++i) {
            // Invalid schemes come back null and are skipped, and addScheme drops repeated names,
            // so the rebuilt list can be shorter than listSize.
            Scheme scheme = Scheme.CREATOR.createFromParcel(in);
            if (scheme != null) {
                this.addScheme(scheme);
            }
        }
    }

    public static final Parcelable.Creator<ABTestConfig> CREATOR = new Parcelable.Creator<ABTestConfig>() {
        @Override
        public ABTestConfig createFromParcel(Parcel in) {
            return new ABTestConfig(in);
        }

        @Override
        public ABTestConfig[] newArray(int size) {
            return new ABTestConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(version);
        dest.writeInt(schemeList.size());
        // Schemes are written inline through Scheme.writeToParcel, without class names, which is
        // why the Parcel constructor reads them with Scheme.CREATOR directly.
        for (Scheme scheme : schemeList) {
            scheme.writeToParcel(dest, flags);
        }
    }

    /**
     * Checks only whether any scheme was added; a config whose schemes all score zero is not
     * empty, yet selectScheme returns an empty string for it.
     */
    public boolean isEmpty() {
        return this.schemeList.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<Scheme> iterator() {
        // The iterator is the list's own, so its remove would change the config.
        return schemeList.iterator();
    }
}
