package com.tallevel.voicechanger;

import android.support.v4.content.FileProvider;

/**
 * The FileProvider that the file picker (ExtensionFilePickerFragment) builds its result URIs with,
 * under the authority "<package>.provider". A class of its own, since two provider elements of one
 * class clash, and this library's FileProvider takes one authority per element.
 */
public class FilePickerProvider extends FileProvider {
}
