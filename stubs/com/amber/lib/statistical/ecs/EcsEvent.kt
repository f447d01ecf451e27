// Stand-in for the maker's ECS analytics sink (com.amber.lib.statistical.ecs)
package com.amber.lib.statistical.ecs

import com.amber.lib.statistical.EventAble

class EcsEvent private constructor() : EventAble(64) {
    fun setUserProperties(properties: Map<String, String>) {
        userProperties.putAll(properties)
    }

    companion object {
        private val instance = EcsEvent()

        @JvmStatic
        fun getInstance() = instance
    }
}
