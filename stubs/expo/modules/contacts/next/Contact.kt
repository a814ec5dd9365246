// Stand-in for the Expo contacts module's contact: the holder of its edit launcher and its uri.
package expo.modules.contacts.next

import android.net.Uri

open class Contact(val intentDelegate: Pair<Any?, Any?>, val uri: Uri)
