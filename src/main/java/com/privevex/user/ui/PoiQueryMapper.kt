/*
 * Wraps the blocking PoiSearch.searchPOI call as a Flowable for flatMap. The incoming query is
 * ignored, since the search already holds its own. A null result or a thrown exception becomes an
 * error signal.
 */
package com.privevex.user.ui

import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import io.reactivex.Flowable
import io.reactivex.functions.Function

class PoiQueryMapper(private val search: PoiSearch) :
    Function<PoiSearch.Query, Flowable<PoiResult>> {
    @Throws(Exception::class)
    override fun apply(query: PoiSearch.Query): Flowable<PoiResult> {
        return try {
            // This call blocks, so callers subscribe on a background scheduler.
            val result = search.searchPOI()
            if (result != null) {
                Flowable.just(result)
            } else {
                Flowable.error(Throwable(""))
            }
        } catch (e: Exception) {
            Flowable.error(e)
        }
    }
}
