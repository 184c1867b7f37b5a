/*
 * Stand-in for MyID3's MusicMetadataSet (not served here): the tags read from one MP3 file.
 */
package org.cmc.music.metadata;

public class MusicMetadataSet {
    private final MusicMetadata simplified;

    public MusicMetadataSet(MusicMetadata simplified) {
        this.simplified = simplified;
    }

    public MusicMetadata getSimplified() {
        return simplified;
    }
}
