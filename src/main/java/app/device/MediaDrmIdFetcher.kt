/*
 * Builds a MediaDrm from the companion UUID, reads its unique device ID bytes, and returns their
 * SHA-256 digest passed through toHex under "mediaId". fetchMediaId turns any failure into a
 * "mediaIdError" entry.
 */
package app.device

import android.media.MediaDrm
import java.security.MessageDigest
import java.util.UUID

class MediaDrmIdFetcher {
    private fun releaseDrm(mediaDrm: MediaDrm) {
        mediaDrm.release()
    }

    private fun computeMediaId(): Map<String, String> {
        val mediaDrm = MediaDrm(WIDEVINE_UUID)
        val drmId = try {
            mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
        } finally {
            releaseDrm(mediaDrm)
        }
        val digest = MessageDigest.getInstance("SHA-256").apply {
            update(drmId)
        }.digest()
        return mapOf("mediaId" to digest.toHex())
    }

    suspend fun fetchMediaId(): Map<String, String> =
        runCatching { computeMediaId() }.getOrDefault(mapOf("mediaIdError" to "Failed to fetch media drm id"))

    companion object {
        private val WIDEVINE_UUID = UUID(-1301668207276963122L, -6645017420763422227L)
    }
}
