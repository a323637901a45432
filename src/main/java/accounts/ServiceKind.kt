package accounts

import kotlin.jvm.JvmStatic

enum class ServiceKind() {
    Seldezo  {
        override fun getKey(): String = ""
    },
    Webex  {
        override fun getKey(): String = "webex"
    };


    abstract fun getKey() : String
    companion object{
        @JvmStatic
        fun fromValue(value: String): ServiceKind{
            // Only a string equal to Webex's key maps to Webex. Every other string, unknown ones
            // included, falls back to Seldezo.
            return when(value){
                Webex.getKey()-> Webex
                else -> Seldezo
            }
        }
    }
}
