/*
 * Shows a two-step chooser for a list of torrent items, and constructing the class is enough to
 * open it. The first dialog lists item names, leaving out names containing "1080p" unless the user
 * is premium. Picking a name opens a second dialog with three actions: queue a download through
 * DownloadManager, pass the URL to another app with ACTION_VIEW, or copy the URL. Errors from the
 * download and the app handoff are caught and reported with a toast.
 */
package dev.fenvanix.client.dialogs

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment

import androidx.appcompat.app.AlertDialog

import dev.fenvanix.client.R
import dev.fenvanix.client.items.TorrentItem
import dev.fenvanix.client.singletons.GlobalVariables
import dev.fenvanix.client.singletons.SessionManager

/**
 * No method needs calling after construction, because init shows the first dialog.
 */
class TorrentDialog(
    private val ctx: Context,
    private val list: List<TorrentItem>,
    private val posterURL: String
) {

    private fun copyURL(item: TorrentItem) {
        val myApp = SessionManager.appInstance
        myApp.copyText(item.downloadURL)
        myApp.makeToast("Ссылка скопирована в буфер обмена!")
    }

    /**
     * The file is saved to the public Downloads folder as the item name plus ".torrent", so "Film
     * 720p" becomes Downloads/Film 720p.torrent. Wi-Fi and mobile networks are allowed, roaming is
     * not, and a notification stays visible after completion.
     */
    private fun downloadTorrent(item: TorrentItem) {
        try {
            val downloadUri = Uri.parse(item.downloadURL)
            val request =
                DownloadManager.Request(downloadUri).apply {
                    setAllowedNetworkTypes(
                        DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE
                    )
                    setAllowedOverRoaming(false)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        item.name + ".torrent"
                    )
                }
            val manager = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
        } catch (e: Exception) {
            // A failed enqueue is logged and told to the user.
            e.printStackTrace()
            SessionManager.appInstance.makeToast("Не удалось начать загрузку!")
        }


    }

    /**
     * Sends the URL with the bittorrent MIME type and adds poster and title extras for the
     * receiving app. If no app can handle it, the exception is caught and shown as a toast.
     */
    private fun intentTorrent(item: TorrentItem) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(Uri.parse(item.downloadURL), "application/x-bittorrent")
            intent.putExtra("poster", posterURL)
            intent.putExtra("title", item.name)
            ctx.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            SessionManager.appInstance.makeToast("Нет подходящего приложения!")
        }
    }

    private fun showDialog() {
        val builder = AlertDialog.Builder(ctx, R.style.CustomDialogTheme)

        builder.setTitle("Выберите качество")

        var itemsTorrent = arrayOf<String>()
        // Items behind the shown names, index for index
        val shownTorrents = arrayListOf<TorrentItem>()

        for (item in list) {

            if (GlobalVariables.isPremium()) {
                itemsTorrent += item.name
                shownTorrents += item
            } else {
                // For names [720p, 1080p], a non-premium user sees one entry, and shownTorrents[0]
                // is the 720p item.
                if (!item.name.contains("1080p")) {
                    itemsTorrent += item.name
                    shownTorrents += item
                }
            }

        }

        // Looking up shownTorrents instead of list keeps the choice correct after entries have
        // been filtered out.
        builder.setItems(itemsTorrent) { dialogInterface, index ->

            showDialogChoice(shownTorrents[index])
            dialogInterface.dismiss()

        }
        builder.show()
    }

    private fun showDialogChoice(item: TorrentItem) {

        val builder = AlertDialog.Builder(ctx, R.style.CustomDialogTheme)

        builder.setTitle("Выберите действие")


        val itemsTorrent = arrayOf("Скачать", "Открыть с помощью", "Скопировать ссылку")

        builder.setItems(itemsTorrent) { dialogInterface, index ->

            when (index) {
                0 -> {
                    downloadTorrent(item)
                }

                1 -> {
                    intentTorrent(item)
                }

                2 -> {
                    copyURL(item)
                }

            }

            dialogInterface.dismiss()

        }
        builder.show()
    }

    /**
     * Runs after the constructor properties are assigned, so showDialog can use ctx and list.
     */
    init {
        showDialog()
    }
}
