/*
 * Holds the views of one inflated layout for its caller to read. Which group of fields is filled
 * depends on the constructor used, and the fields are var, so callers may also reassign them
 * later.
 */
package app.search

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.card.MaterialCardView
import com.lannerix.jennamessages.ui.ContactPhotoView

/**
 * A view binding for two layouts, chosen by the constructor: a conversation list row, or the
 * search screen (whose views the search fragment casts to their types).
 */
class SearchBinding {
    /**
     * Set only by the row constructor. After the search-screen constructor these lateinit fields
     * stay unset, and reading any of them throws UninitializedPropertyAccessException.
     */
    lateinit var root: LinearLayout
    lateinit var photo: ContactPhotoView
    lateinit var icon: AppCompatImageView
    lateinit var title: TextView
    lateinit var snippet: TextView
    lateinit var time: TextView
    lateinit var card: MaterialCardView

    /**
     * Typed Any? and filled only by the search-screen constructor. After the row constructor every
     * one of them is null, so callers cast them and must allow for null.
     */
    var emptyResultsText: Any? = null
    var permissionView: Any? = null
    var permissionButton: Any? = null
    var idleView: Any? = null
    var loadingIndicator: Any? = null
    var noResultsText: Any? = null
    var searchButton: Any? = null
    var searchInput: Any? = null
    var resultsList: Any? = null

    constructor(
        root: LinearLayout,
        photo: ContactPhotoView,
        icon: AppCompatImageView,
        title: TextView,
        snippet: TextView,
        time: TextView,
        card: MaterialCardView,
    ) {
        this.root = root
        this.photo = photo
        this.icon = icon
        this.title = title
        this.snippet = snippet
        this.time = time
        this.card = card
    }

    constructor(
        emptyResultsText: Any?,
        permissionView: Any?,
        permissionButton: Any?,
        idleView: Any?,
        loadingIndicator: Any?,
        noResultsText: Any?,
        searchButton: Any?,
        searchInput: Any?,
        resultsList: Any?,
    ) {
        this.emptyResultsText = emptyResultsText
        this.permissionView = permissionView
        this.permissionButton = permissionButton
        this.idleView = idleView
        this.loadingIndicator = loadingIndicator
        this.noResultsText = noResultsText
        this.searchButton = searchButton
        this.searchInput = searchInput
        this.resultsList = resultsList
    }
}
