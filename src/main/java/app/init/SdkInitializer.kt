/*
 * Holds process-wide SDK state: the app id, a persistent install id, a second id, client info and
 * a weak reference to a context. initialize fills these once under a mutex. prepare can store the
 * context earlier, so that getDeviceIdInfo can read device ids, which are cached after the first
 * read. trackEvent builds event parameters and hands them to EventTracker.
 */
package app.init

import android.content.Context
import android.app.Activity
import app.device.GaidFetcher
import app.device.Logger
import app.device.MediaDrmIdFetcher
import app.device.PlainStorage
import app.device.SdkSerializer
import app.secure.EventTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.lang.ref.WeakReference

internal object SdkInitializer {
	private val clientInfo = CredentialClientInfo()
	private val mutex = Mutex()
	/**
	 * Held weakly, so this object does not keep a Context alive; any reader must handle a cleared
	 * reference.
	 */
	var contextRef: WeakReference<Context> = WeakReference(null)
		private set

	@Volatile
	private var initialized = false
	lateinit var plainStorage: PlainStorage
	lateinit var appId: String
	var inId: String = ""
		private set
	var tsId: String = ""
		private set

	fun getClientInfo() = clientInfo
	val packageName: String get() = getClientInfo().getAppInfo().getString("packageName")

	suspend fun initialize(context: Context, appId: String) {
		// appId is overwritten on every call, even after initialization has finished.
		this.appId = appId
		// The volatile flag lets later calls skip the lock. The second check inside the lock stops
		// a caller that was waiting from running the setup again.
		if (initialized) return
		mutex.withLock {
			if (initialized) return
			plainStorage = PlainStorage(context)
			val ids = fetchSharedIds()
			// Shared ids are used when they are not blank. Otherwise inId is loaded from storage,
			// or created and saved, so it survives restarts. tsId is never stored and is created
			// fresh on each initialization. Both generated ids have the form UUID, dash, epoch
			// milliseconds.
			inId = ids?.get("inId")?.takeIf { it.isNotBlank() } ?: loadOrCreateInId()
			tsId = ids?.get("tsId")?.takeIf { it.isNotBlank() }
				?: "${java.util.UUID.randomUUID()}-${System.currentTimeMillis()}"
			clientInfo.init(context)
			contextRef = WeakReference(context)
			// The flag is set last, so a caller that sees it true also sees the fields already
			// assigned.
			initialized = true
		}
	}

	// Reads shared ids from the optional device-intelligence module via reflection.
	@Suppress("UNCHECKED_CAST")
	private fun fetchSharedIds(): Map<String, String?>? = try {
		val cls = Class.forName("com.prirador.impl.veritaserum.PriradorDeviceIntelligence")
		val instance = cls.getField("INSTANCE").get(null)
		cls.getMethod("getSharedIds").invoke(instance) as? Map<String, String?>
	} catch (_: Throwable) {
		null
	}

	private fun loadOrCreateInId(): String {
		return plainStorage.getString(INID_KEY)?.takeIf { it.isNotBlank() } ?: run {
			val newId = "${java.util.UUID.randomUUID()}-${System.currentTimeMillis()}"
			plainStorage.putString(INID_KEY, newId)
			newId
		}
	}

	private const val INID_KEY = "prirador_longclaw_inid"

	@Volatile
	private var deviceIdInfo: JSONObject? = null

	// Keeps the context the device ids are read with; called before initialize.
	fun prepare(activity: Activity) {
		contextRef = WeakReference(activity.applicationContext)
	}

	// The advertising id and the DRM-based media id, read once and kept.
	suspend fun getDeviceIdInfo(): JSONObject {
		// With no context yet, an empty object is returned and nothing is cached, so a later call
		// can try again.
		deviceIdInfo?.let { return it }
		val context = contextRef.get() ?: return JSONObject()
		val info = withContext(Dispatchers.IO) {
			JSONObject(GaidFetcher(context).fetchGaid() + MediaDrmIdFetcher().fetchMediaId())
		}
		deviceIdInfo = info
		return info
	}

	// What getDeviceIdInfo has read so far.
	fun getDeviceIdInfoSync(): JSONObject = deviceIdInfo ?: JSONObject()

	/**
	 * Only OutOfMemoryError is caught and logged. Other exceptions from building or tracking the
	 * event reach the caller.
	 */
	fun trackEvent(eventName: String, eventParams: JSONObject) {
		try {
			val params = SdkSerializer.buildEventParams(eventName, eventParams)
			EventTracker.trackQuery(SdkSerializer.run { params.toLinkedMap() })
		} catch (e: java.lang.OutOfMemoryError) {
			Logger.logError(e)
		}
	}
}
