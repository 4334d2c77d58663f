package ae.mivotro.SurahYasinMp3;

final class NetworkState {
    private NetworkState() {
    }

    static boolean isConnected() {
        return true;
    }

    static boolean isCacheAllowed() {
        return true;
    }

    static boolean isDownloadAllowed() {
        return true;
    }

    static boolean isStorageReady() {
        return true;
    }
}
