package jp.solvitix.disasterintercom

import android.app.Application

class IntercomApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Graph.init(this)
    }
}
