/*
 * Drives the marketplace view model through the real activity against the local ApiStub server.
 * Each test checks the emitted states and the items requests the server logged. open signs in or
 * stays a guest and waits for the categories. load runs one action and returns the last
 * ItemsLoaded it caused. lastQuery decodes the latest items request, so a test can see which
 * filters were actually sent. Expected rows are mostly computed from the server's data with the
 * same filters, so they follow the data file.
 */
package com.welrolin.jncworld

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.welrolin.jncworld.data.enum_.ECategoryType
import com.welrolin.jncworld.data.model.Category
import com.welrolin.jncworld.data.model.Item
import com.welrolin.jncworld.data.model.list.CategoriesItem
import com.welrolin.jncworld.data.model.list.Empty
import com.welrolin.jncworld.data.model.list.GhostCategoriesItem
import com.welrolin.jncworld.data.model.list.GhostItem
import com.welrolin.jncworld.data.model.list.GhostNewItemsItem
import com.welrolin.jncworld.data.model.list.MarketplaceTitleItem
import com.welrolin.jncworld.data.model.list.NewItemsItem
import com.welrolin.jncworld.ui.MainActivity
import com.welrolin.jncworld.ui.marketplacetab.marketplace.MarketplaceViewModel
import com.welrolin.jncworld.ui.marketplacetab.marketplace.MarketplaceViewModel.MarketplaceUiState
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import stubs.ApiStub

@RunWith(RobolectricTestRunner::class)
class MarketplaceTest {
    private lateinit var stub: ApiStub
    private lateinit var activity: MainActivity
    private lateinit var vm: MarketplaceViewModel
    /**
     * The collector appends from the emitting thread while the test thread reads, so the list must
     * allow concurrent access.
     */
    private val states = CopyOnWriteArrayList<MarketplaceUiState>()

    @Before
    fun setUp() {
        stub = TestApi.start()
    }

    /** Starts the app, signed in with token or as a guest, and waits for the marketplace and all categories. */
    private fun open(token: String? = null) {
        editPreferences {
            // need_logout false stops the splash from logging out, so the token set here stays.
            putBoolean("need_logout", false)
            if (token == null) remove("token") else putString("token", token)
        }
        activity = startActivity()
        // The activity's store already holds this view model, so the test gets the same instance
        // the activity uses.
        vm = ViewModelProvider(activity)[MarketplaceViewModel::class.java]
        states.clear()
        // Unconfined runs the collector directly in the emitting thread, and viewModelScope
        // cancels it when the view model is cleared.
        vm.viewModelScope.launch(Dispatchers.Unconfined) { vm.uiState.collect { states += it } }
        waitUntil { vm.mainCategoryArray.isNotEmpty() }
    }

    /** Runs action and waits for the rows it loads. */
    private fun load(action: () -> Unit): MarketplaceUiState.ItemsLoaded {
        // The list is cleared first, so the returned state can only come from this action.
        states.clear()
        action()
        waitUntil { states.any { it is MarketplaceUiState.ItemsLoaded } }
        return states.filterIsInstance<MarketplaceUiState.ItemsLoaded>().last()
    }

    private fun ids(rows: MarketplaceUiState.ItemsLoaded) = rows.items.filterIsInstance<Item>().map { it.id }

    /**
     * For example, "/items?page=1&size=10&description=dress" gives page 1, size 10 and description
     * dress. The "/items?" prefix also leaves out /items/new.
     */
    private fun lastQuery() = stub.requests.last { it.startsWith("/items?") }.substringAfter('?').split('&')
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /**
     * Dropping the first letter matches categoryIds, subCategoryIds and subSubCategoryIds alike.
     */
    private fun categoryParams() = lastQuery().filterKeys { it.endsWith("ategoryIds") }

    private fun markers(search: Boolean, location: Boolean, filters: Boolean) = waitUntil {
        // Only the newest marker state counts, compared by value with the three expected flags.
        states.lastOrNull { it is MarketplaceUiState.MarkersStates } == MarketplaceUiState.MarkersStates(search, location, filters)
    }

    @Test
    fun loadsTheMarketplace() {
        open("token-anna")
        states.clear()
        vm.fetchAllData(false)
        // the placeholders wait for the main looper, so no other state can overtake them
        while (MarketplaceUiState.Progress !in states) Thread.sleep(5)
        // The loop above never idles the main looper; this wait does, which lets the rows arrive.
        waitUntil { states.any { it is MarketplaceUiState.ItemsLoaded } }
        // single() also checks that one fetch emits exactly one set of placeholders.
        val ghosts = states.filterIsInstance<MarketplaceUiState.GhostsLoaded>().single().items
        assertEquals(listOf(GhostCategoriesItem::class, GhostNewItemsItem::class, MarketplaceTitleItem::class) +
            List(6) { GhostItem::class }, ghosts.map { it::class })
        val rows = states.filterIsInstance<MarketplaceUiState.ItemsLoaded>().single()
        assertTrue(states.indexOf(rows) > states.indexOfFirst { it is MarketplaceUiState.GhostsLoaded })
        // Row 0 holds the category row, row 1 the newest items with the highest id first, row 2
        // the title, and the first page of ten items follows.
        assertEquals(listOf(1, 2, 3), (rows.items[0] as CategoriesItem).categories.map { (it as Category).id })
        assertEquals(listOf(25, 24, 23, 22, 21), (rows.items[1] as NewItemsItem).items.map { (it as Item).id })
        assertEquals(MarketplaceTitleItem("All items"), rows.items[2])
        assertEquals((1..10).toList(), ids(rows))
        // itemCount is the total number of matches, 25, not the ten rows shown.
        assertEquals(25, rows.itemCount)
        assertEquals(1, vm.getClientId())
        assertEquals(6, vm.allSizeArray.size)

        // With the server's items emptied, the refresh puts an Empty row right after the title.
        stub.data.items.clear()
        assertTrue(load { vm.fetchAllData(true) }.items[3] is Empty)
    }

    @Test
    fun pagesUntilTheLast() {
        open("token-anna")
        // ItemsLoaded carries the whole list so far: first 10 + 10, then the last page adds the
        // remaining 5 of 25.
        assertEquals((1..20).toList(), ids(load { vm.onPaginate() }))
        val last = load { vm.onPaginate() }
        assertEquals((1..25).toList(), ids(last))
        assertFalse(last.refresh)
    }

    @Test
    fun searchesAndFiltersByPostCode() {
        open("token-anna")
        // setSearchText loads at once. The expected list uses a lowercase, case-sensitive match,
        // so the server must match "JACKET" regardless of case.
        val found = load { vm.setSearchText("JACKET") }
        val jackets = stub.data.items.filter { "jacket" in it.description }
        assertEquals(jackets.map { it.id }, ids(found))
        // With a search, the title moves to row 1 and gives the number found, and the new-items
        // row is gone.
        assertEquals(MarketplaceTitleItem("${jackets.size} found"), found.items[1])
        assertTrue(found.refresh && found.items.none { it is NewItemsItem })

        // The post code narrows the current search rather than replacing it.
        val near = load { vm.setPostCode("1010") }
        val nearJackets = jackets.filter { it.postCode == "1010" }
        assertEquals(nearJackets.map { it.id }, ids(near))
        assertEquals(MarketplaceTitleItem("${nearJackets.size} found"), near.items[1])
    }

    @Test
    fun filtersByCategory() {
        open("token-anna")
        val women = vm.mainCategoryArray.first()
        // With true, the list starts with an All entry that carries the parent's own id; false
        // leaves it out.
        val womenEntries = vm.getSubCategoriesForCategoryId(women, true)
        assertEquals(listOf("All", "Dresses", "Shoes"), womenEntries.map { it.name })
        assertEquals(women.id, womenEntries[0].id)
        val dresses = vm.getSubCategoriesForCategoryId(women, false).first()
        assertEquals(listOf(601, 602), vm.getSubCategoriesForCategoryId(dresses, false).map { it.id })

        // addCategoryId toggles one id and reloads the rows.
        val summer = load { vm.addCategoryId(601) }
        assertEquals(listOf(601), vm.getSelectedCategoryIdArray())
        assertEquals(mapOf("subSubCategoryIds" to "601"), categoryParams())
        assertEquals(stub.data.items.filter { it.categoryId == 601 }.map { it.id }, ids(summer))

        // all of its children select the parent, which alone is sent
        assertEquals(8, load { vm.addCategoryId(602) }.itemCount)
        assertEquals(setOf(601, 602, 406), vm.getSelectedCategoryIdArray().toSet())
        assertEquals(mapOf("subCategoryIds" to "406"), categoryParams())
        // The parent now counts as selected, both by its id and as a Category.
        assertTrue(vm.isCategorySelectedWithId(406) && vm.containsSelectedCategory(dresses))
        assertEquals(listOf(601, 602), vm.getSelectedCategoriesForType(ECategoryType.subSubCategory).map { it.id })

        // a top-level category with only part of its children selected is not sent
        load { vm.addCategoryId(1) }
        assertEquals(mapOf("subCategoryIds" to "406"), categoryParams())
        // deselecting a sub-category deselects its children; top-level categories never cascade
        load { vm.addCategoryId(406) }
        // A second call on 406 deselects it, leaving only the top-level 1.
        assertEquals(listOf(1), vm.getSelectedCategoryIdArray())
        load { vm.addCategoryId(2) }
        // With no lower level selected, the top-level ids are sent together, comma separated.
        assertEquals(mapOf("categoryIds" to "1,2"), categoryParams())

        // The test expects clearing the category level with id 2 to leave only 2 selected; with no
        // arguments, every level is cleared.
        vm.clearCategories(ECategoryType.category, 2)
        assertEquals(listOf(2), vm.getSelectedCategoryIdArray())
        vm.clearCategories()
        assertTrue(vm.getSelectedCategoryIdArray().isEmpty())
    }

    @Test
    fun appliesTheOtherFilters() {
        open("token-anna")
        vm.setConditionId(1)
        vm.setMinPrice(20.0)
        vm.setMaxPrice(150.0)
        vm.setJustFollowedUser(true)
        vm.setSortBy("price")
        vm.setSortDir("desc")
        // All the filters go into one request. The test expects justFollowedUser to keep user 2's
        // items, the user anna follows in the data file.
        val expected = stub.data.items.filter { it.userId == 2 && it.conditionId == 1 && it.price in 20.0..150.0 }
            .sortedByDescending { it.price }
        assertEquals(expected.map { it.id }, ids(load { vm.filter() }))
        // The size adds to the filters already set, which stay in force.
        vm.setSizeId(6)
        assertEquals(expected.filter { it.sizeId == 6 }.map { it.id }, ids(load { vm.filter() }))
    }

    @Test
    fun pricesAndSizesFollowTheSelection() {
        open("token-anna")
        // With nothing selected, the bounds are 2.0 and 500.0, and every size is offered after the
        // Select entry.
        assertEquals(listOf(2.0, 500.0), listOf(vm.getMinPriceForSelectedItems(), vm.getMaxPriceForSelectedItems()))
        assertEquals(listOf("Select", "S", "M", "L", "38", "42", "One size"), vm.getSizeArrayForSelectedItems().map { it.name })
        vm.setMinPrice(2.0)
        vm.setMaxPrice(500.0)
        load { vm.filter() }
        // Prices equal to the current bounds count as no limit, so no price goes into the query.
        assertTrue(lastQuery().keys.none { it.endsWith("Price") })

        // 15.001 rounds up to 15.01, above the new minimum; 500 is above the new maximum
        vm.setMinPrice(15.001)
        load { vm.addCategoryId(601) }
        assertEquals(listOf(15.0, 90.0), listOf(vm.getMinPriceForSelectedItems(), vm.getMaxPriceForSelectedItems()))
        // The values sent are the ones set, as typed, not the bounds.
        assertEquals(listOf("15.001", "500.0"), listOf(lastQuery()["minPrice"], lastQuery()["maxPrice"]))
        assertEquals(listOf("Select", "S", "M"), vm.getSizeArrayForSelectedItems().map { it.name })
        // with more than one selected, top-level categories bring no sizes
        load { vm.addCategoryId(1) }
        assertEquals(listOf("Select", "S", "M"), vm.getSizeArrayForSelectedItems().map { it.name })
    }

    @Test
    fun describesTheSelection() {
        open("token-anna")
        // No selection reads All, one gives its path joined by slashes, two give Multiple, and a
        // lone top-level category gives its name.
        assertEquals("All", vm.getSubCategoryText())
        load { vm.addCategoryId(601) }
        assertEquals("Women/Dresses/Summer dresses", vm.getSubCategoryText())
        load { vm.addCategoryId(611) }
        assertEquals("Multiple", vm.getSubCategoryText())
        vm.clearCategories()
        load { vm.addCategoryId(2) }
        assertEquals("Men", vm.getSubCategoryText())
    }

    @Test
    fun showsAndClearsTheMarkers() {
        open("token-anna")
        load { vm.setSearchText("dress") }
        // The flags stand for search text, post code and other filters, in that order.
        markers(search = true, location = false, filters = false)
        load { vm.setPostCode("1010") }
        markers(search = true, location = true, filters = false)
        vm.setSizeId(1)
        // checkFilterState recomputes the markers after a setter.
        vm.checkFilterState()
        markers(search = true, location = true, filters = true)
        // clearFilterValues keeps the search text but drops the post code and the size.
        vm.clearFilterValues()
        markers(search = true, location = false, filters = false)
        vm.clearAllFilterValues()
        markers(search = false, location = false, filters = false)
        // A sort choice counts as a filter, and a search shows it without checkFilterState.
        vm.setSortBy("price")
        load { vm.setSearchText("dress") }
        markers(search = true, location = false, filters = true)
        // A full refresh resets both the search and the filters.
        load { vm.fetchAllData(true) }
        vm.checkFilterState()
        markers(search = false, location = false, filters = false)
    }

    @Test
    fun limitsAGuestToTheGuestSubCategories() {
        open()
        val guest = load { vm.filter() }
        val guestIds = "406,421,431,448,336,361,373,388,464,486,591"
        // With no token, the items request is limited to this fixed list of sub-category ids.
        assertEquals(guestIds, lastQuery()["subCategoryIds"])
        val parents = stub.data.categories.associate { it.id to it.parentId }
        // An item matches when its own category or that category's parent is in the list.
        val expected = stub.data.items.filter { "${it.categoryId}" in guestIds.split(',') || "${parents[it.categoryId]}" in guestIds.split(',') }
        assertEquals(expected.size, guest.itemCount)
        assertEquals(expected.take(10).map { it.id }, ids(guest))

        // A search lifts the guest limit, and no sub-category list is sent.
        assertEquals(3, load { vm.setSearchText("watch") }.itemCount)
        assertNull(lastQuery()["subCategoryIds"])
    }

    @Test
    fun bookmarks() {
        open("token-anna")
        val item = states.filterIsInstance<MarketplaceUiState.ItemsLoaded>().last().items.filterIsInstance<Item>().first()
        val anna = stub.data.users.first { it.token == "token-anna" }
        // The passed item's flag chooses the call: true adds the bookmark and false removes it.
        // The check reads anna.bookmarks, the server's own data.
        vm.bookmark(item.copy(bookmarked = true))
        waitUntil { vm.uiState.value == MarketplaceUiState.Bookmarked(true) }
        assertEquals(setOf(item.id), anna.bookmarks)
        vm.bookmark(item.copy(bookmarked = false))
        waitUntil { vm.uiState.value == MarketplaceUiState.Bookmarked(false) }
        assertTrue(anna.bookmarks.isEmpty())
    }

    @Test
    fun answersForTheUser() {
        open("token-anna")
        assertEquals(listOf(true, true, 1), listOf(vm.isBusinessUser(), vm.isUserLoggedIn(), vm.getClientId()))
        // Each open starts a new activity, so each check sees a fresh view model for that user.
        open("token-ben")
        assertEquals(listOf(false, true, 2), listOf(vm.isBusinessUser(), vm.isUserLoggedIn(), vm.getClientId()))
        open()
        assertEquals(listOf(false, false, -1), listOf(vm.isBusinessUser(), vm.isUserLoggedIn(), vm.getClientId()))
    }

    @Test
    fun logsOut() {
        open("token-anna")
        // The number passed to logout comes back unchanged in the Logout state.
        vm.logout(7)
        waitUntil { vm.uiState.value == MarketplaceUiState.Logout(7) }
        assertFalse(vm.isUserLoggedIn())
        assertNull(app.preferences.getPreference().getString("token", null))
    }

    @Test
    fun showsAnErrorAndGoesOn() {
        open("token-anna")
        // No item in the data file has id 999, so the server answers 404, and the failure arrives
        // as an Error state.
        vm.bookmark(Item(999, "gone", 1.0, true))
        waitUntil { ((vm.uiState.value as? MarketplaceUiState.Error)?.thr as? HttpException)?.code() == 404 }
        // MainActivity shows the HttpException's message, which begins with the status.
        waitUntil { activity.screenText().startsWith("HTTP 404") }
        // Loading still works after the error, and the next page arrives as usual.
        assertEquals((1..20).toList(), ids(load { vm.onPaginate() }))
    }
}
