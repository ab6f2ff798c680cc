/*
 * Serves a WebView's file-input requests through the WebChromeClient it creates. That client first
 * asks for any missing camera and image-read permissions, then opens one system chooser with
 * camera, image picker and document picker. The hosting activity must forward
 * onRequestPermissionsResult and onActivityResult here. The first opens the chooser for the
 * callback parked during the permission request. The second turns the returned Intent, or the
 * prepared camera Uri, into the Uri array WebView expects.
 */
package ir.draravel.jibak

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileChooserManager(
    private val activity: Activity
) {

    /**
     * onRequestPermissionsResult returns false for any code other than PERMISSION_REQUEST, so the
     * activity can handle those results itself.
     */
    companion object {
        private const val TAG = "FileChooserManager"
        private const val REQUEST_CODE = 1
        const val PERMISSION_REQUEST = 200
    }

    /**
     * Set when the chooser opens and answered once in onActivityResult; a later chooser overwrites
     * it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the FileProvider content Uri string of the temporary camera file, not a filesystem
     * path.
     */
    private var cameraPhotoPath: String? = null
    private var pendingCallback: ValueCallback<Array<Uri>>? = null

    fun createChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            /**
             * Returning true tells WebView the callback will be answered later. FileChooserParams,
             * such as accept types or multiple selection, are not read.
             */
            override fun onShowFileChooser(
                webView: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                val permissions = mutableListOf<String>()

                // 1) Camera permission
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    permissions += Manifest.permission.CAMERA
                }

                // 2) Gallery/media permissions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES)
                        != PackageManager.PERMISSION_GRANTED
                    ) permissions += Manifest.permission.READ_MEDIA_IMAGES
                } else {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                    ) permissions += Manifest.permission.READ_EXTERNAL_STORAGE
                }

                // While permissions are pending, the callback waits in pendingCallback and the
                // chooser opens from onRequestPermissionsResult.
                return if (permissions.isNotEmpty()) {
                    pendingCallback = callback
                    ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), PERMISSION_REQUEST)
                    true
                } else openSelectionDialog(callback)
            }
        }
    }

    /**
     * The camera option appears only when its temporary output file could be created.
     */
    private fun openSelectionDialog(callback: ValueCallback<Array<Uri>>?): Boolean {
        filePathCallback = callback

        // --- Camera Intent
        var cameraIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val photoFile: File? = try {
            createImageFile()
        } catch (e: IOException) {
            Log.e(TAG, "Could not create image file", e); null
        }
        if (photoFile != null) {
            val photoURI = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                photoFile
            )
            cameraIntent?.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            // Returned in onActivityResult when the camera reports success with no picked Uri.
            cameraPhotoPath = photoURI.toString()
        } else cameraIntent = null

        // --- Gallery Picker Intent
        val pickGalleryIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent(MediaStore.ACTION_PICK_IMAGES)
        } else {
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        }

        // --- Document / File picker Intent
        val docIntent = Intent(Intent.ACTION_GET_CONTENT)
        docIntent.addCategory(Intent.CATEGORY_OPENABLE)
        docIntent.type = "*/*"

        val intentList = mutableListOf<Intent>()
        cameraIntent?.let { intentList += it }
        intentList += pickGalleryIntent
        intentList += docIntent

        // The first intent becomes the chooser's main target and the rest are extras. With a
        // camera file, gallery and documents are extras; without one, the gallery is the main
        // target.
        val chooser = Intent.createChooser(intentList.removeAt(0), "Select source")
        if (intentList.isNotEmpty())
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray<Parcelable>())

        activity.startActivityForResult(chooser, REQUEST_CODE)
        return true
    }

    /**
     * createTempFile adds random digits after the prefix, so two captures in the same second still
     * get distinct files.
     */
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * Each callback receives exactly one value, null on cancel.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE || filePathCallback == null) return

        val photoPath = cameraPhotoPath
        // Order matters: a camera capture is recognised by a data Intent that is null or holds no Uri.
        val results: Array<Uri>? = when {
            // Camera response
            resultCode == Activity.RESULT_OK && data?.data == null && data?.clipData == null && photoPath != null ->
                arrayOf(Uri.parse(photoPath))

            // Gallery/file single selection
            resultCode == Activity.RESULT_OK && data?.data != null ->
                arrayOf(data.data!!)

            // Multiple selection via ClipData
            resultCode == Activity.RESULT_OK && data?.clipData != null -> {
                // Items without a Uri are dropped, and zero items gives null, as if nothing were
                // picked.
                val count = data.clipData?.itemCount ?: 0
                if (count > 0) (0 until count).mapNotNull { data.clipData?.getItemAt(it)?.uri }.toTypedArray() else null
            }

            else -> null
        }

        // State is cleared even on cancel, so a stale camera Uri is not returned for the next
        // request.
        filePathCallback?.onReceiveValue(results)
        filePathCallback = null
        cameraPhotoPath = null
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        if (requestCode != PERMISSION_REQUEST) return false
        // Only a full grant opens the chooser, and any denial gives the parked callback null. An
        // empty grantResults, as after an interrupted request, counts as granted because all is
        // true on an empty array.
        val granted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (granted) openSelectionDialog(pendingCallback)
        else {
            Toast.makeText(activity, "Permissions required to capture or select media", Toast.LENGTH_LONG).show()
            pendingCallback?.onReceiveValue(null)
        }
        pendingCallback = null
        return true
    }

    /**
     * Drops the held callbacks without answering them.
     */
    fun onDestroy() {
        filePathCallback = null
        pendingCallback = null
        cameraPhotoPath = null
    }
}
