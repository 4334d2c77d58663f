package ae.mivotro.SurahYasinMp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    public int startPosition;
    public int playerType;
    public int trackIndex = -1;
    private Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setContinuePlayback(boolean continuePlayback) {
    }

    public void setAutoPlay(boolean autoPlay) {
    }

    public PlayerState getPlayerState() {
        return PlayerState.Stopped;
    }

    public int getPlayerType() {
        return this.playerType;
    }

    public int getPosition() {
        return -1;
    }

    public int getDuration() {
        return -1;
    }

    public boolean hasDuration() {
        return false;
    }

    public boolean isSeekable() {
        return false;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isStopped() {
        return true;
    }

    public boolean isStreaming() {
        return false;
    }

    public boolean isLocalPlayback() {
        return false;
    }

    public void seekTo(int millis) {
    }

    public String getNowPlayingText() {
        return "";
    }

    public AudioItem getCurrentItem() {
        return AudioItem.empty();
    }

    public String getPlayAction() {
        return "ae.mivotro.SurahYasinMp3.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "ae.mivotro.SurahYasinMp3.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "ae.mivotro.SurahYasinMp3.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "ae.mivotro.SurahYasinMp3.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "ae.mivotro.SurahYasinMp3.audio.action.NEXT";
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }
}
