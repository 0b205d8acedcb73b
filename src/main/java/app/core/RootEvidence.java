/*
 * Kinds of root evidence. Each constant holds the string resource id of its label and a mutable
 * detail.
 */
package app.core;

import com.zalsatra.etools.R;

public enum RootEvidence {
    TEST_KEYS(R.string.root_testkeys),
    GOOGLE_CERTS(R.string.root_googlecerts),
    SUPERUSER_APK(R.string.root_superuserapk),
    PACKAGE(R.string.root_package),
    SU_BINARY(R.string.root_subinary),
    DIR_WRITABLE(R.string.root_dirwritable),
    DATA_DIR_READABLE(R.string.root_datadirreadable),
    EXEC_SU(R.string.root_execsu);

    RootEvidence(int stringResId) {
        this.stringResId = stringResId;
    }

    public final int stringResId;
    /**
     * Enum constants are single shared instances, so a detail set here is seen by every user of
     * that constant until it is overwritten.
     */
    public String detail = null;
}
