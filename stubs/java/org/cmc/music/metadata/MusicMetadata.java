/*
 * Stand-in for MyID3's MusicMetadata (not served here): the simplified tag values that MyID3
 * writes with com.mpatric:mp3agic.
 */
package org.cmc.music.metadata;

public class MusicMetadata {
    private String artist;
    private String songTitle;
    private String comment;

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
