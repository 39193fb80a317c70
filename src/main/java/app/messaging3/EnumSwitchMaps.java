/*
 * Builds lookup tables that turn an enum constant's ordinal into a dense case number for switch
 * statements over MmsMessageState, ComposerPhase, SendStatus and ProviderRowStatus. Each table is
 * sized to its enum's values().length, so an unset slot holds 0, a value no entry uses. Every
 * store sits in its own try block catching NoSuchFieldError, so one failed entry leaves its slot
 * at 0 while the others still load.
 */
package app.messaging3;

import app.mms2.MmsMessageState;
import app.mms2.ProviderRowStatus;

public abstract class EnumSwitchMaps {
    /**
     * MmsMessageState table: ordinal 2 maps to case 1, and ordinals 3, 4, 0 and 1 map to cases 2
     * to 5.
     */
    public static final int[] $SwitchMap$app$mms2$MmsMessageState;
    /**
     * Holds phaseMap: ComposerPhase ordinal 0 is case 1, ordinal 6 is case 2, ordinals 1 to 5 are
     * cases 3 to 7, and ordinal 7 is case 8.
     */
    public static final int[] $SwitchMap$app$messaging3$ComposerPhase;

    // Ordinal-to-case tables used by switch statements over these enums.
    static {
        int[] stateMap = new int[MmsMessageState.values().length];
        try {
            // Indices must stay below the enum's length; an out-of-range store throws
            // ArrayIndexOutOfBoundsException, which these catch blocks do not handle.
            stateMap[2] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // Reading an enum constant inside the try means a NoSuchFieldError from that read also
            // lands in this catch and skips only this one store.
            MmsMessageState state = MmsMessageState.NOTIFICATION_PENDING_DOWNLOAD;
            stateMap[3] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            MmsMessageState state = MmsMessageState.NOTIFICATION_PENDING_DOWNLOAD;
            stateMap[4] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            MmsMessageState state = MmsMessageState.NOTIFICATION_PENDING_DOWNLOAD;
            stateMap[0] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            MmsMessageState state = MmsMessageState.NOTIFICATION_PENDING_DOWNLOAD;
            stateMap[1] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$mms2$MmsMessageState = stateMap;
        int[] phaseMap = new int[ComposerPhase.values().length];
        try {
            phaseMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ComposerPhaseCompanion companion = ComposerPhase.Companion;
            phaseMap[6] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ComposerPhaseCompanion companion = ComposerPhase.Companion;
            phaseMap[1] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ComposerPhaseCompanion companion = ComposerPhase.Companion;
            phaseMap[2] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ComposerPhaseCompanion companion = ComposerPhase.Companion;
            phaseMap[3] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ComposerPhaseCompanion companion = ComposerPhase.Companion;
            phaseMap[4] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            ComposerPhaseCompanion companion = ComposerPhase.Companion;
            phaseMap[5] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            ComposerPhaseCompanion companion = ComposerPhase.Companion;
            phaseMap[7] = 8;
        } catch (NoSuchFieldError e) {}
        // SendStatus ordinal 10 becomes case 1, 11 becomes case 2 and 9 becomes case 3; all other
        // ordinals stay 0.
        int[] sendMap = new int[SendStatus.values().length];
        try {
            sendMap[10] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            SendStatus status = SendStatus.SENDING;
            sendMap[11] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            SendStatus status = SendStatus.SENDING;
            sendMap[9] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$messaging3$ComposerPhase = phaseMap;
        // ProviderRowStatus table: ordinals 0 to 2 keep their order as cases 1 to 3, then 5, 3 and
        // 4 become 4 to 6, 9 becomes 7, 6 to 8 become 8 to 10, and 10 becomes 11.
        int[] rowMap = new int[ProviderRowStatus.values().length];
        try {
            rowMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ProviderRowStatus rowStatus = ProviderRowStatus.MALFORMED_PROVIDER_ROW;
            rowMap[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ProviderRowStatus rowStatus = ProviderRowStatus.MALFORMED_PROVIDER_ROW;
            rowMap[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ProviderRowStatus rowStatus = ProviderRowStatus.MALFORMED_PROVIDER_ROW;
            rowMap[5] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ProviderRowStatus rowStatus = ProviderRowStatus.MALFORMED_PROVIDER_ROW;
            rowMap[3] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ProviderRowStatus rowStatus = ProviderRowStatus.MALFORMED_PROVIDER_ROW;
            rowMap[4] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            ProviderRowStatus rowStatus = ProviderRowStatus.MALFORMED_PROVIDER_ROW;
            rowMap[9] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            ProviderRowStatus rowStatus = ProviderRowStatus.MALFORMED_PROVIDER_ROW;
            rowMap[6] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            ProviderRowStatus rowStatus = ProviderRowStatus.MALFORMED_PROVIDER_ROW;
            rowMap[7] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            ProviderRowStatus rowStatus = ProviderRowStatus.MALFORMED_PROVIDER_ROW;
            rowMap[8] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            ProviderRowStatus rowStatus = ProviderRowStatus.MALFORMED_PROVIDER_ROW;
            rowMap[10] = 11;
        } catch (NoSuchFieldError e) {}
    }
}
