/*
 * Stand-in for MyID3 (not served here): reads and writes an MP3's ID3 tag through
 * com.mpatric:mp3agic.
 */
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.File;
import java.io.IOException;

public class MyID3 {

    public MusicMetadataSet read(File file) throws IOException {
        MusicMetadata metadata = new MusicMetadata();
        try {
            Mp3File mp3 = new Mp3File(file.getAbsolutePath());
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            if (tag != null) {
                metadata.setArtist(tag.getArtist());
                metadata.setSongTitle(tag.getTitle());
                metadata.setComment(tag.getComment());
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        return new MusicMetadataSet(metadata);
    }

    /**
     * Writes the values as an ID3v2.4 tag, replacing the file
     */
    public void update(File file, MusicMetadataSet set, MusicMetadata metadata) throws IOException {
        File tagged = new File(file.getPath() + ".id3");
        try {
            Mp3File mp3 = new Mp3File(file.getAbsolutePath());
            ID3v24Tag tag = new ID3v24Tag();
            tag.setArtist(metadata.getArtist());
            tag.setTitle(metadata.getSongTitle());
            tag.setComment(metadata.getComment());
            mp3.setId3v2Tag(tag);
            mp3.save(tagged.getAbsolutePath());
        } catch (Exception e) {
            tagged.delete();
            throw new IOException(e);
        }
        if (!tagged.renameTo(file)) {
            tagged.delete();
            throw new IOException("Cannot replace " + file);
        }
    }
}
