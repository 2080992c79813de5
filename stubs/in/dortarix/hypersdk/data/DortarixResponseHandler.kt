/* Stand-in for the dortarix HyperSDK's DortarixResponseHandler: the reply channel handed along with an event. */
package `in`.dortarix.hypersdk.data

interface DortarixResponseHandler
