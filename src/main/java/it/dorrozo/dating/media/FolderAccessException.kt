/*
 * Signals that the Pictures output folder cannot be used, carrying that path.
 */
package it.dorrozo.dating.media

import java.io.IOException

class FolderAccessException(val folderPath: String) : IOException("Impossibile aprire cartella Pictures: $folderPath")
