/*
 * Stand-in for androidx.tvprovider's TvContractCompat, which no registry here serves: only the
 * constants TvHomeCardManager uses, handed on to the framework's TvContract.
 */
package androidx.tvprovider.media.tv;

import android.media.tv.TvContract;

public final class TvContractCompat {
    private TvContractCompat() {
    }

    public static final class PreviewProgramColumns {
        public static final int TYPE_MOVIE = TvContract.PreviewPrograms.TYPE_MOVIE;
        public static final int ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9;

        private PreviewProgramColumns() {
        }
    }
}
