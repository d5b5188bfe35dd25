/*
 * Lists the files of the external DCIM folder once, when the screen is created, and shows each one
 * as a centre-cropped Glide thumbnail in a three-column grid. The grid is built in code, with no
 * layout file.
 */
package com.jalrolin.tool.android.camera

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.PathUtils
import com.bumptech.glide.Glide
import media.PhotoFileUtils

/** Shows the photos of the folder that the camera screen saves to, in a grid. */
class AlbumActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is read only in onCreate, so photos taken while this screen stays open appear only
        // after it is opened again. PhotoFileUtils gives them oldest first, and the grid keeps
        // that order.
        val photos = PhotoFileUtils.listFiles(PathUtils.getExternalDcimPath())
        val grid = RecyclerView(this)
        grid.layoutManager = GridLayoutManager(this, 3)
        grid.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = photos.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                ImageView(parent.context).apply { layoutParams = ViewGroup.LayoutParams(-1, parent.width / 3) }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                Glide.with(holder.itemView).load(photos[position]).centerCrop().into(holder.itemView as ImageView)
            }
        }
        setContentView(grid)
    }
}
