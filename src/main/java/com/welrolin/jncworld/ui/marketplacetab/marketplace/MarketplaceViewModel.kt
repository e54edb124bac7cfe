/*
 * Drives the marketplace screen. It loads a user, the categories, the new items and a first page
 * of listings, then pages and filters the listing feed, and it reports every result through one
 * StateFlow of MarketplaceUiState values. fetchAllData shows placeholder rows, runs the unfiltered
 * loads in parallel and then loads the full category tree, which the category, price and size
 * helpers read from afterwards. Filter inputs live in LiveData fields whose unset values are -1,
 * -1.0, an empty string and false. filter, setSearchText and setPostCode reset paging to -1 so
 * that onPaginate fetches page 0 and rebuilds the list, while later onPaginate calls append pages.
 * The category selection is a shared list of ids, and the toggle helpers keep it consistent by
 * cascading selection down to children and up to parents below the top level.
 */
package com.welrolin.jncworld.ui.marketplacetab.marketplace

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.welrolin.jncworld.BuildConfig
import com.welrolin.jncworld.R
import com.welrolin.jncworld.data.enum_.ECategoryType
import com.welrolin.jncworld.data.enum_.ELanguage
import com.welrolin.jncworld.data.enum_.EUserType
import com.welrolin.jncworld.data.model.Category
import com.welrolin.jncworld.data.model.Image
import com.welrolin.jncworld.data.model.Item
import com.welrolin.jncworld.data.model.Size
import com.welrolin.jncworld.data.model.User
import com.welrolin.jncworld.data.model.list.CategoriesItem
import com.welrolin.jncworld.data.model.list.Empty
import com.welrolin.jncworld.data.model.list.GhostCategoriesItem
import com.welrolin.jncworld.data.model.list.GhostItem
import com.welrolin.jncworld.data.model.list.GhostNewItemsItem
import com.welrolin.jncworld.data.model.list.MarketplaceTitleItem
import com.welrolin.jncworld.data.model.list.NewItemsItem
import com.welrolin.jncworld.data.model.list.Progress
import com.welrolin.jncworld.preferences.Preferences
import com.welrolin.jncworld.repository.CategoryRepository
import com.welrolin.jncworld.repository.ItemRepository
import com.welrolin.jncworld.repository.UserRepository
import com.welrolin.jncworld.ui.base.BaseViewModel
import com.welrolin.jncworld.utils.getLocaleStringResource
import com.welrolin.jncworld.utils.launchIO
import com.welrolin.jncworld.utils.launchUI
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Category selection, price bounds and sizes return only empty or sentinel values until
 * fetchAllData has loaded the category tree into allCategoryArray.
 */
class MarketplaceViewModel(
    private val userRepository: UserRepository,
    private val categoryRepository: CategoryRepository,
    private val itemRepository: ItemRepository,
    private val preferences: Preferences,
) : BaseViewModel() {

    companion object {
        private val TAG = MarketplaceViewModel::class.java.simpleName
    }

    /**
     * Holds the current page as returned by the server. filter and the reloading setters set it to
     * -1, so the increment in onPaginate lands on page 0.
     */
    private var pageIndex: Int = 0
    private var totalItemCount: Int = 0
    private var user: User? = null
    private val _uiState = MutableStateFlow<MarketplaceUiState>(MarketplaceUiState.Initializing)
    val uiState: StateFlow<MarketplaceUiState> = _uiState.asStateFlow()


    /**
     * Holds the page count from the last response. onPaginate fetches only while this is greater
     * than pageIndex, and resetting it to 1 lets a fresh filter always pass that check.
     */
    private var numberOfPages: Int = 1

    /**
     * Holds the rows shown in the list, mixing header objects with Item results. It is rebuilt on
     * page 0 and appended to for later pages, and the same instance is handed out in ItemsLoaded.
     */
    private var items = ArrayList<Any>()
    /**
     * Comma-separated subcategory ids chosen by build flavor. They are sent in place of category
     * filters only for a guest who has no category selection, search text or post code.
     */
    private var guestSubCategoryIds = when (BuildConfig.FLAVOR) {
        "stage" -> ("22,47,59,74,92,107,117,134,150,172,277")
        "prod" -> ("20,45,57,72,90,105,115,132,148,170,275")
        else -> ("406,421,431,448,336,361,373,388,464,486,591")
    }
    var categoriesItem = CategoriesItem(ArrayList<Any>())
    var newItems = NewItemsItem(ArrayList<Any>())
    var progressItem = Progress()
    private var allCategoryArray = ArrayList<Category>()
    var allSizeArray = ArrayList<Size>()
    var mainCategoryArray = ArrayList<Category>()
    /**
     * Ids of the selected categories at any level. The toggle helpers change the held list in
     * place rather than setting a new value, so LiveData observers are not notified of toggles;
     * only the clear methods assign a fresh list.
     */
    private val selectedCategoryIdArray = MutableLiveData<ArrayList<Int>>(arrayListOf())

    /**
     * In the filter inputs, -1, -1.0, an empty string and false mean unset. isFiltered,
     * checkFilterState and onPaginate all test against these exact sentinels.
     */
    val searchText = MutableLiveData("")
    val postCode = MutableLiveData("")
    val sizeId = MutableLiveData(-1)
    val conditionId = MutableLiveData(-1)
    val justFollowedUser = MutableLiveData(false)
    val minPrice = MutableLiveData(-1.0)
    val maxPrice = MutableLiveData(-1.0)
    val sortBy = MutableLiveData("")
    private val sortDir = MutableLiveData("")


    /**
     * With reload set, every filter is cleared first. Paging is reset to page 0 so that a
     * following onPaginate asks for the next page after the one loaded here.
     */
    fun fetchAllData(reload: Boolean) {
        if (reload) {
            clearAllFilterValues()
        }
        pageIndex = 0
        numberOfPages = 1
        // Emits placeholder rows on the UI dispatcher while real data loads: two ghost headers,
        // the localized "all" title and six ghost items.
        launchUI {
            val ghostItems = ArrayList<Any>()
            ghostItems.add(GhostCategoriesItem())
            ghostItems.add(GhostNewItemsItem())
            ghostItems.add(
                MarketplaceTitleItem(
                    getLocaleStringResource(
                        R.string.marketplace_all_title,
                        preferences.preference.getString(
                            "selected_language", ELanguage.en.name
                        ) ?: ELanguage.en.name
                    )
                )
            )
            for (i in 1..6) {
                ghostItems.add(GhostItem())
            }
            _uiState.emit(MarketplaceUiState.GhostsLoaded(ghostItems))
        }
        // When filters are still set (reload false after filtering), only the placeholders are
        // emitted here and nothing is fetched.
        val hasNoFilters = !isFiltered()
        if (hasNoFilters) {
            launchIO {
                _uiState.emit(MarketplaceUiState.Progress)
                // The four requests run concurrently, and each is wrapped in runCatching so that
                // one failure does not cancel the others. The user result is stored as a side
                // effect rather than returned.
                val userDeferred = async {
                    runCatching {
                        user = userRepository.getUser()
                    }
                }
                val categoriesDeferred = async {
                    runCatching {
                        categoryRepository.getCategories()
                    }
                }
                val newItemsDeferred = async {
                    runCatching {
                        itemRepository.getNewItems()
                    }
                }
                // Fetches the first page of unfiltered listings at ten per page. The paging fields
                // are overwritten from the response, so later onPaginate calls continue from the
                // server's page.
                val itemsDeferred = async {
                    runCatching {
                        val response = itemRepository.getItems(
                            page = pageIndex, size = 10, categoryIds = null,
                            description = null, postCode = null,
                            subCategoryIds = null, subSubCategoryIds = null,
                            sizeId = null, conditionId = null,
                            minPrice = null, maxPrice = null,
                            justFollowedUser = null, sortBy = null, sortDir = null
                        )
                        pageIndex = response.pageIndex
                        numberOfPages = response.numberOfPages
                        totalItemCount = response.totalElements
                        response.content
                    }
                }

                userDeferred.await()
                val categoriesResult = categoriesDeferred.await()
                val newItemsResult = newItemsDeferred.await()
                val itemsResult = itemsDeferred.await()
                // A failed categories or new-items load emits Error but keeps the previous header
                // object. The list below is still built, using the old or empty header.
                if (categoriesResult.isSuccess) {
                    val response = categoriesResult.getOrThrow()
                    categoriesItem = CategoriesItem(ArrayList(response))
                }
                categoriesResult.exceptionOrNull()?.let { thr ->
                    _uiState.emit(MarketplaceUiState.Error(thr))
                }
                if (newItemsResult.isSuccess) {
                    val response = newItemsResult.getOrThrow()
                    newItems = NewItemsItem(ArrayList(response))
                }
                newItemsResult.exceptionOrNull()?.let { thr ->
                    _uiState.emit(MarketplaceUiState.Error(thr))
                }


                // Rebuilds the list from scratch: the categories row, the new-items row, the
                // title, then an Empty marker when there are no results. refresh = true tells the
                // consumer to replace the list rather than append to it.
                if (itemsResult.isSuccess) {
                    val response = itemsResult.getOrThrow()
                    items = ArrayList()
                    items.add(categoriesItem)
                    items.add(newItems)
                    items.add(
                        MarketplaceTitleItem(
                            getLocaleStringResource(
                                R.string.marketplace_all_title,
                                preferences.preference.getString(
                                    "selected_language",
                                    ELanguage.en.name
                                ) ?: ELanguage.en.name
                            )
                        )
                    )
                    if (response.isEmpty()) {
                        items.add(Empty())
                    }
                    items.addAll(response)
                    _uiState.emit(
                        MarketplaceUiState.ItemsLoaded(
                            items, refresh = true, isFiltered = false,
                            itemCount = totalItemCount
                        )
                    )
                }
                // Waits 200 ms before emitting the listing Error, which therefore follows any
                // category or new-item errors emitted above.
                itemsResult.exceptionOrNull()?.let { thr ->
                    delay(200)
                    _uiState.emit(MarketplaceUiState.Error(thr))
                }

                // The full category tree and the size list load only after the listing has been
                // emitted. Top-level categories (those with no parentId), sorted by id, become
                // mainCategoryArray, the default scope for price bounds. A failure here leaves the
                // old arrays and emits nothing.
                val allCategoriesDeferred = async {
                    runCatching {
                        categoryRepository.getAllCategories()
                    }
                }
                val allCategoriesResult = allCategoriesDeferred.await()
                if (allCategoriesResult.isSuccess) {
                    val response = allCategoriesResult.getOrThrow()
                    allCategoryArray = response.categories
                    allSizeArray = response.sizes
                    mainCategoryArray =
                        ArrayList(allCategoryArray.filter { category -> category.parentId == null }
                            .sortedBy { category -> category.id })

                }
            }
        }
    }

    /**
     * Loads the next page, or page 0 after a reset to -1. Example: filter sets pageIndex to -1 and
     * numberOfPages to 1; since 1 > -1, pageIndex becomes 0, the full Progress state is shown and
     * the list is rebuilt. After a response with pageIndex 2 and numberOfPages 3, the next call
     * requests page 3.
     */
    fun onPaginate() {
        if (numberOfPages > pageIndex) {
            ++pageIndex
            launchUI {
                // A later page shows the smaller loading state followed by a 200 ms pause, while
                // page 0 shows the full Progress state.
                if (pageIndex != 0) {
                    _uiState.emit(MarketplaceUiState.ItemsProgressLoaded)
                    delay(200)
                } else {
                    _uiState.emit(MarketplaceUiState.Progress)
                }
            }
            launchIO {
                val response = runCatching {
                    val selectedMainCategory =
                        getSelectedCategoriesAsParamsForType(ECategoryType.category)
                    val selectedSubCategory =
                        getSelectedCategoriesAsParamsForType(ECategoryType.subCategory)
                    val selectedSubSubCategory =
                        getSelectedCategoriesAsParamsForType(ECategoryType.subSubCategory)
                    // Each unset sentinel becomes null, so that parameter is left out of the
                    // request.
                    val selectedSize = sizeId.value.takeIf { it != -1 }
                    val selectedCondition = conditionId.value.takeIf { it != -1 }
                    // A price is sent only when, rounded up to two decimals, it differs from the
                    // bound derived from the selected categories. Example: a minPrice of 4.991
                    // becomes 5.00; if getMinPriceForSelectedItems returns 5.0, null is sent
                    // because the value equals the default bound.
                    val selectedMinPrice =
                        minPrice.value
                            .takeIf { it != -1.0 && BigDecimal(it!!.toString()).setScale(2, RoundingMode.UP).toDouble() != getMinPriceForSelectedItems() }
                    val selectedMaxPrice =
                        maxPrice.value
                            .takeIf { it != -1.0 && BigDecimal(it!!.toString()).setScale(2, RoundingMode.UP).toDouble() != getMaxPriceForSelectedItems() }
                    val selectedJustFollowed = justFollowedUser.value.takeIf { it != false }
                    val selectedSortBy = sortBy.value.takeIf { it != "" }
                    val selectedSortDir = sortDir.value.takeIf { it != "" }
                    // A guest with no category selection, search text or post code gets the
                    // flavor's fixed subcategory list. Everyone else gets the selected category
                    // ids for each level.
                    val response = if (user == null && selectedMainCategory == null
                        && selectedSubCategory == null && selectedSubSubCategory == null
                        && searchText.value.isNullOrEmpty() && postCode.value.isNullOrEmpty()
                    ) {
                        itemRepository.getItems(
                            page = pageIndex, size = 10, categoryIds = null,
                            description = searchText.value, postCode = postCode.value,
                            subCategoryIds = guestSubCategoryIds, subSubCategoryIds = null,
                            sizeId = selectedSize, conditionId = selectedCondition,
                            minPrice = selectedMinPrice, maxPrice = selectedMaxPrice,
                            justFollowedUser = selectedJustFollowed, sortBy = selectedSortBy, sortDir = selectedSortDir
                        )

                    } else {
                        itemRepository.getItems(
                            page = pageIndex, size = 10, categoryIds = selectedMainCategory,
                            description = searchText.value, postCode = postCode.value,
                            subCategoryIds = selectedSubCategory, subSubCategoryIds = selectedSubSubCategory,
                            sizeId = selectedSize, conditionId = selectedCondition,
                            minPrice = selectedMinPrice, maxPrice = selectedMaxPrice,
                            justFollowedUser = selectedJustFollowed, sortBy = selectedSortBy, sortDir = selectedSortDir
                        )
                    }
                    pageIndex = response.pageIndex
                    numberOfPages = response.numberOfPages
                    totalItemCount = response.totalElements
                    response.content
                }
                if (response.isSuccess) {
                    val itemList = response.getOrThrow()
                    val isFiltered = isFiltered()
                    // Page 0 rebuilds the header rows. Filtered results drop the new-items row and
                    // show a count title: the total, a space, then the localized found text, as in
                    // "12 " followed by that text.
                    if (pageIndex == 0) {
                        items = ArrayList()
                        items.add(categoriesItem)
                        if (isFiltered) {
                            items.add(MarketplaceTitleItem("$totalItemCount ${getLocaleStringResource(R.string.marketplace_founds_title, preferences.preference.getString(
                                "selected_language", ELanguage.en.name) ?: ELanguage.en.name)}"))
                        } else {
                            items.add(newItems)
                            items.add(MarketplaceTitleItem(getLocaleStringResource(R.string.marketplace_all_title, preferences.preference.getString(
                                "selected_language", ELanguage.en.name) ?: ELanguage.en.name)))
                        }
                        if (itemList.isEmpty()) {
                            items.add(Empty())
                        }
                    }
                    // Later pages are appended to the same list instance, and refresh is true only
                    // for page 0.
                    items.addAll(itemList)
                    _uiState.emit(MarketplaceUiState.ItemsLoaded(items = items,
                        refresh = pageIndex == 0, isFiltered = isFiltered(),
                        itemCount = totalItemCount))
                    // Recomputes the search, location and filter marker flags after each
                    // successful page.
                    checkFilterState()
                }
                response.exceptionOrNull()?.let { thr ->
                    _uiState.emit(MarketplaceUiState.Error(thr))
                }
            }
        }
    }

    /**
     * A bookmarked value of false calls removeBookmark, while null or true calls bookmark. The
     * flag on the returned item is reported in Bookmarked, with null counted as false.
     */
    fun bookmark(item: Item) {
        launchIO {
            _uiState.emit(MarketplaceUiState.Progress)
            val response = runCatching {
                if (item.bookmarked != null && item.bookmarked != true) {
                    itemRepository.removeBookmark(itemId = item.id)
                } else {
                    itemRepository.bookmark(itemId = item.id)
                }
            }
            if (response.isSuccess) {
                val bmItem = response.getOrThrow()
                _uiState.emit(MarketplaceUiState.Bookmarked(bmItem.bookmarked == true))
            }
            response.exceptionOrNull()?.let { thr ->
                _uiState.emit(MarketplaceUiState.Error(thr))
            }
        }
    }

    /**
     * Toggles the category together with its cascaded parents and children, then reloads from page
     * 0.
     */
    fun addCategoryId(categoryId: Int) {
        toggleSelectionForCategoryId(categoryId = categoryId)
        filter()
    }

    /**
     * Setting -1 makes the increment in onPaginate request page 0, which replaces the list.
     */
    fun filter() {
        pageIndex = -1
        numberOfPages = 1
        onPaginate()
    }

    /**
     * Builds the label for the category filter: the "all" text when nothing is selected, otherwise
     * text for the deepest selected level. Example: one selected subSubCategory yields its full
     * path, and two selected subcategories with no subSubCategory yield the "multiple" text. Zero
     * or several top-level categories alone also yield "multiple".
     */
    fun getSubCategoryText(): String {
        val multipleTitle = getLocaleStringResource(R.string.filter_multiple_title,
            preferences.preference.getString("selected_language", ELanguage.en.name) ?: ELanguage.en.name)
        return if (selectedCategoryIdArray.value!!.isEmpty()) {
            getLocaleStringResource(R.string.filter_all_title, preferences.preference.getString(
                "selected_language", ELanguage.en.name) ?: ELanguage.en.name)
        } else {
            val selectedSubSubCategories =
                getSelectedCategoriesForType(type = ECategoryType.subSubCategory)
            val selectedSubCategories = getSelectedCategoriesForType(type = ECategoryType.subCategory)
            val selectedCategories = getSelectedCategoriesForType(type = ECategoryType.category)
            return if (selectedSubSubCategories.size == 1) {
                getCategorySelectionText(selectedSubSubCategories.first())
            } else if (selectedSubSubCategories.size > 1) multipleTitle else if (selectedSubCategories.size == 1) {
                getCategorySelectionText(selectedSubCategories.first())
            } else if (selectedSubCategories.size > 1) {
                multipleTitle
            } else if (selectedCategories.size == 1) {
                getCategorySelectionText(selectedCategories.first())
            } else {
                multipleTitle
            }
        }
    }

    /**
     * Walks up the parentId links, puts each ancestor's name in front, and joins the names with
     * "/". A category under two ancestors gives "Top/Middle/Name". The walk stops at the first
     * parent id not found in allCategoryArray.
     */
    private fun getCategorySelectionText(category: Category): String {
        var parentId: Int? = category.parentId
        val categoryNameArray = ArrayList<String>()

        while (parentId != null) {
            val parentCategory = allCategoryArray.firstOrNull { c -> c.id == parentId }
            if (parentCategory != null) {
                categoryNameArray.add(0, parentCategory.name)
                parentId = parentCategory.parentId
            } else {
                parentId = null
            }
        }
        categoryNameArray.add(category.name)
        return TextUtils.join("/", categoryNameArray)
    }

    /**
     * Returns -1 when no user has been loaded.
     */
    fun getClientId(): Int {
        return user?.id ?: -1
    }

    fun getSelectedCategoryIdArray(): ArrayList<Int> {
        return selectedCategoryIdArray.value!!
    }

    /**
     * Compares type strings case-insensitively, unlike the exact comparisons in the other helpers.
     */
    fun getSelectedCategoriesForType(type: ECategoryType): ArrayList<Category> {
        return ArrayList(allCategoryArray.filter { category ->
            category.type.lowercase(Locale.ROOT) == type.value.lowercase(Locale.ROOT) &&
                    selectedCategoryIdArray.value!!.any { categoryId -> categoryId == category.id }
        })
    }

    fun containsSelectedCategory(category: Category): Boolean {
        return selectedCategoryIdArray.value!!.contains(category.id)
    }

    /**
     * Builds the comma-separated id list for one category level, or null when nothing qualifies. A
     * selected category whose parent is top-level is sent when no descendant along its first-child
     * chain is selected, or when all its direct children are selected. Other categories are also
     * skipped when their parent is selected, so a fully selected branch goes out once as the
     * parent id.
     */
    private fun getSelectedCategoriesAsParamsForType(type: ECategoryType): String? {
        val selectedIds =
            allCategoryArray.filter { category ->
                val parent = allCategoryArray.firstOrNull { c -> c.id == category.parentId }
                if (parent?.type == ECategoryType.category.value) {
                    category.type == type.value &&
                            selectedCategoryIdArray.value!!.any { categoryId ->
                                categoryId == category.id
                            } && if (hasSelectedChildren(category.id)) {
                        if (isAllChildrenSelected(category.id)) {
                            true
                        } else false
                    } else true
                } else {
                    category.type == type.value && selectedCategoryIdArray.value!!.any { categoryId ->
                        categoryId == category.id
                    } &&
                            if (hasSelectedChildren(category.id) && !isAllChildrenSelected(category.id)) false else if (isParentSelected(
                                    category
                                )
                            ) false else true
                }
            }.map { category -> category.id.toString() }


        if (selectedIds.isNullOrEmpty()) {
            return null
        } else {
            return selectedIds.joinToString(",")
        }
    }


    /**
     * Follows only the first child at each level. It returns true as soon as that child is
     * selected and otherwise descends into it; a category without children returns false.
     */
    private fun hasSelectedChildren(parentId: Int): Boolean {
        val children = allCategoryArray.filter { category -> category.parentId == parentId }
        val firstChild = children.firstOrNull() ?: return false
        return if (selectedCategoryIdArray.value!!.any { categoryId ->
                categoryId == firstChild.id
            }
        ) {
            true
        } else {
            hasSelectedChildren(firstChild.id)
        }
    }

    /**
     * Checks direct children only. A category with no children counts as fully selected.
     */
    private fun isAllChildrenSelected(parentId: Int): Boolean {
        val children = allCategoryArray.filter { category -> category.parentId == parentId }
        children.forEach { category ->
            if (!containsSelectedCategory(category)) {
                return false
            }
        }
        return true
    }

    private fun isParentSelected(category: Category): Boolean {
        return selectedCategoryIdArray.value!!.any { categoryId ->
            categoryId == category.parentId
        }
    }

    /**
     * Returns the children sorted by id. When needAllItem is set and children exist, a synthetic
     * "all" entry goes first; it reuses the parent's id, parentId, price range and sizes, so
     * picking it toggles the parent itself.
     */
    fun getSubCategoriesForCategoryId(
        parentCategory: Category,
        needAllItem: Boolean
    ): ArrayList<Category> {

        val subCategories = ArrayList(allCategoryArray.filter { category ->
            category.parentId == parentCategory.id
        }.sortedBy { category -> category.id })
        val returnArray = ArrayList<Category>()
        if (subCategories.isNotEmpty() && needAllItem) {
            returnArray.add(
                Category(parentCategory.id, parentCategory.parentId, Image(1, ""),
                    getLocaleStringResource(R.string.filter_all_title, preferences.preference.getString(
                        "selected_language", ELanguage.en.name) ?: ELanguage.en.name), "", parentCategory.minPrice,
                    parentCategory.maxPrice, parentCategory.availableSizes, null
                )
            )
        }
        returnArray.addAll(subCategories)
        return returnArray
    }

    fun isCategorySelectedWithId(categoryId: Int): Boolean {
        return selectedCategoryIdArray.value!!.any { id -> id == categoryId }
    }

    /**
     * Ignores unknown ids, including any id given before the tree has loaded. After the flip,
     * parents are re-derived before children are overwritten from the new state.
     */
    private fun toggleSelectionForCategoryId(categoryId: Int) {
        val category = allCategoryArray.firstOrNull { category -> category.id == categoryId }
            ?: return
        val isSelected = selectedCategoryIdArray.value!!.contains(categoryId)
        if (isSelected) {
            selectedCategoryIdArray.value!!.removeIf { id -> id == categoryId }
        } else {
            selectedCategoryIdArray.value!!.add(categoryId)
        }

        //Update parent
        updateParentSelection(category = category)
        //Update children
        updateChildrenSelection(category = category)
    }

    /**
     * Copies this category's selected state onto all of its descendants. Top-level categories
     * return at once, so selecting one does not select its children.
     */
    private fun updateChildrenSelection(category: Category) {
        if (category.type == ECategoryType.category.value) {
            return
        }

        val isCategorySelected = selectedCategoryIdArray.value!!.contains(category.id)
        val children = allCategoryArray.filter { subCategory -> subCategory.parentId == category.id }
        children.forEach { child ->
            selectedCategoryIdArray.value!!.removeIf { id ->
                id == child.id
            }
            if (isCategorySelected) {
                selectedCategoryIdArray.value!!.add(child.id)
            }

            // Recursively update the children's children
            updateChildrenSelection(child)
        }

    }

    /**
     * Keeps each parent selected exactly when all of its children are, re-checked up the chain. It
     * stops below a top-level parent, so a top-level category never becomes selected this way.
     * Example: selecting the last unselected of three subSubCategories adds their subcategory's
     * id, and deselecting one removes that id again.
     */
    private fun updateParentSelection(category: Category) {
        val parent = allCategoryArray.firstOrNull { c -> c.id == category.parentId } ?: return
        if (parent.type == ECategoryType.category.value) {
            return
        }

        val children = allCategoryArray.filter { category ->
            category.parentId == parent.id
        }
        val isAllChildrenSelected = children.all { isCategorySelectedWithId(it.id) }

        selectedCategoryIdArray.value!!.removeIf { id -> id == parent.id }

        if (isAllChildrenSelected) {
            selectedCategoryIdArray.value!!.add(parent.id)
        }

        // Recursively update the parent's parent
        updateParentSelection(parent)
    }

    /**
     * Returns the lowest non-zero minPrice among the selected categories, or among the top-level
     * ones when nothing is selected. It returns -1.0 when no category qualifies. Example:
     * minPrices of 0.0, 5.0 and 12.5 give 5.0. onPaginate compares the user's minimum against this
     * value.
     */
    fun getMinPriceForSelectedItems(): Double {
        val selectedIds = selectedCategoryIdArray.value!!
        val filteredArray = if (selectedIds.isEmpty()) {
            mainCategoryArray
        } else {
            allCategoryArray.filter { category ->
                selectedIds.any { categoryId -> categoryId == category.id }
            }
        }

        return if (filteredArray.isNotEmpty()) {
            val filteredResult = filteredArray.filter { category -> category.minPrice != 0.0 }
            if (filteredResult.isNotEmpty()) {
                filteredResult.minOf { category -> category.minPrice }
            } else {
                -1.0
            }

        } else {
            -1.0
        }
    }

    /**
     * Mirrors the minimum: returns the highest non-zero maxPrice over the same scope, or -1.0.
     */
    fun getMaxPriceForSelectedItems(): Double {
        val selectedIds = selectedCategoryIdArray.value!!
        val filteredArray = if (selectedIds.isEmpty()) {
            mainCategoryArray
        } else {
            allCategoryArray.filter { category ->
                selectedIds.any { categoryId -> categoryId == category.id }
            }
        }

        return if (filteredArray.isNotEmpty()) {
            val filteredResult = filteredArray.filter { category -> category.maxPrice != 0.0 }
            if (filteredResult.isNotEmpty()) {
                filteredResult.maxOf { category -> category.maxPrice }
            } else {
                -1.0
            }

        } else {
            -1.0
        }
    }

    /**
     * Starts with a "select" placeholder whose id, -1, matches the unset sizeId sentinel. With no
     * selection all categories are used, with one selection only that category, and with several
     * selections the top-level ones are left out. Size ids are de-duplicated through the map keys,
     * so their order follows HashMap iteration, and ids missing from allSizeArray are dropped.
     */
    fun getSizeArrayForSelectedItems(): ArrayList<Size> {
        val sizes = ArrayList<Size>()
        sizes.add(Size(-1, null, getLocaleStringResource(R.string.filter_select_title, preferences.preference.getString(
            "selected_language", ELanguage.en.name) ?: ELanguage.en.name), 0))
        val filteredCategories: List<Category>
        val selectedIds = selectedCategoryIdArray.value!!
        filteredCategories = if (selectedIds.isEmpty()) {
            allCategoryArray
        } else if (selectedIds.size == 1) {
            allCategoryArray.filter { category ->
                selectedIds.any { id -> id == category.id }
            }
        } else {
            allCategoryArray.filter { category ->
                selectedIds.any { id -> id == category.id } && category.parentId != null
            }
        }
        val uniqueSizeIds = HashMap<Int, Int>()
        filteredCategories.forEach { category ->
            category.availableSizes!!.forEach { sizeId ->
                uniqueSizeIds[sizeId] = sizeId
            }
        }
        uniqueSizeIds.keys.forEach { key ->
            val size = allSizeArray.firstOrNull { size -> size.id == key }
            if (size != null) {
                sizes.add(size)
            }
        }
        return sizes
    }

    /**
     * Search text and post code take effect at once by reloading from page 0. The remaining
     * setters only store their values until filter is called.
     */
    fun setSearchText(text: String) {
        this.searchText.value = text
        pageIndex = -1
        numberOfPages = 1
        onPaginate()

    }

    fun setPostCode(code: String) {
        this.postCode.value = code
        pageIndex = -1
        numberOfPages = 1
        onPaginate()
    }

    fun setSizeId(value: Int) {
        this.sizeId.value = value
    }

    fun setConditionId(value: Int) {
        this.conditionId.value = value
    }

    fun setJustFollowedUser(value: Boolean) {
        this.justFollowedUser.value = value
    }

    fun setMinPrice(value: Double) {
        this.minPrice.value = value
    }

    fun setMaxPrice(value: Double) {
        this.maxPrice.value = value
    }

    fun setSortBy(value: String) {
        this.sortBy.value = value
    }

    fun setSortDir(value: String) {
        this.sortDir.value = value
    }

    /**
     * Returns true when any filter field differs from its unset sentinel. This decides between the
     * count title and the default headers on page 0.
     */
    private fun isFiltered(): Boolean {
        if (selectedCategoryIdArray.value.isNullOrEmpty().not()) {
            return true
        }
        if (postCode.value.isNullOrEmpty().not()) {
            return true
        }
        if (searchText.value.isNullOrEmpty().not()) {
            return true
        }
        if (sizeId.value != -1) {
            return true
        }
        if (conditionId.value != -1) {
            return true
        }
        if (sortDir.value.isNullOrEmpty().not()) {
            return true
        }
        if (sortBy.value.isNullOrEmpty().not()) {
            return true
        }
        if (minPrice.value != -1.0) {
            return true
        }
        if (maxPrice.value != -1.0) {
            return true
        }
        if (justFollowedUser.value != false) {
            return true
        }
        return false
    }

    /**
     * Compares clientType with the business user type value, and returns false when no user is
     * loaded.
     */
    fun isBusinessUser(): Boolean {
        if (user == null) {
            return false
        }
        return user?.clientType == EUserType.business.value
    }

    fun isUserLoggedIn(): Boolean {
        return userRepository.isUserLoggedIn()
    }

    /**
     * Unlike clearFilterValues, this also clears the search text. Neither method reloads the list.
     */
    fun clearAllFilterValues() {
        searchText.value = ""
        clearFilterValues()
    }

    fun clearFilterValues() {
        selectedCategoryIdArray.value = arrayListOf()
        postCode.value = ""
        setSizeId(-1)
        setConditionId(-1)
        setSortDir("")
        setSortBy("")
        setMinPrice(-1.0)
        setMaxPrice(-1.0)
        setJustFollowedUser(false)
        // Emits marker states that reflect the cleared values.
        checkFilterState()
    }

    fun clearCategories() {
        selectedCategoryIdArray.value = arrayListOf()
    }

    /**
     * Groups the filters into three markers: search text, post code, and everything else,
     * including the category selection.
     */
    fun checkFilterState() {
        launchUI {
            var searchVisible = false
            var locationVisible = false
            var filtersVisible = false
            if (selectedCategoryIdArray.value.isNullOrEmpty().not()) {
                filtersVisible = true
            }
            if (postCode.value.isNullOrEmpty().not()) {
                locationVisible = true
            }
            if (searchText.value.isNullOrEmpty().not()) {
                searchVisible = true
            }
            if (sizeId.value != -1) {
                filtersVisible = true
            }
            if (conditionId.value != -1) {
                filtersVisible = true
            }
            if (sortDir.value.isNullOrEmpty().not()) {
                filtersVisible = true
            }
            if (sortBy.value.isNullOrEmpty().not()) {
                filtersVisible = true
            }
            if (minPrice.value != -1.0) {
                filtersVisible = true
            }
            if (maxPrice.value != -1.0) {
                filtersVisible = true
            }
            if (justFollowedUser.value != false) {
                filtersVisible = true
            }
            _uiState.emit(
                MarketplaceUiState.MarkersStates(
                    searchVisible, locationVisible, filtersVisible
                )
            )
        }
    }

    /**
     * Removes the selected ids of the given type except selectedCategoryId. It removes through the
     * iterator so the list can change during the loop. Parents and children are not re-derived
     * here.
     */
    fun clearCategories(type: ECategoryType, selectedCategoryId: Int) {
        val selectedIds = selectedCategoryIdArray.value!!
        val iterator = selectedIds.iterator()

        while (iterator.hasNext()) {
            val id = iterator.next()
            val matchingCategories = allCategoryArray.filter { category ->
                category.type == type.value && id == category.id && selectedCategoryId != id
            }
            if (matchingCategories.isNotEmpty()) {
                iterator.remove()
            }
        }
    }

    /**
     * Emits Logout with the caller's action code whether or not the first clear succeeds. On
     * failure, clear is tried once more before the emit.
     */
    fun logout(action: Int) {
        launchIO {
            val response = runCatching {
                userRepository.clear()
            }
            if (response.isSuccess) {
                _uiState.emit(MarketplaceUiState.Logout(action))
            }
            response.exceptionOrNull()?.let { thr ->
                userRepository.clear()
                _uiState.emit(MarketplaceUiState.Logout(action))
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
    }

    /**
     * Each outcome the screen reacts to travels through uiState as one of these states.
     */
    sealed class MarketplaceUiState {
        object Initializing : MarketplaceUiState()
        /**
         * refresh true means this list replaces the one shown, while false means a page was
         * appended to the same list.
         */
        data class ItemsLoaded(
            val items: ArrayList<Any>,
            val refresh: Boolean,
            val isFiltered: Boolean,
            val itemCount: Int,
        ) :
            MarketplaceUiState()

        data class GhostsLoaded(val items: ArrayList<Any>) : MarketplaceUiState()
        object Progress : MarketplaceUiState()
        object ItemsProgressLoaded : MarketplaceUiState()
        data class Bookmarked(val bookmarked: Boolean) : MarketplaceUiState()
        data class MarkersStates(
            val searchVisible: Boolean,
            val locationVisible: Boolean,
            val filterVisible: Boolean,
        ) : MarketplaceUiState()

        data class Error(val thr: Throwable) : MarketplaceUiState()
        data class Logout(val action: Int) : MarketplaceUiState()
    }
}
