package app.config

import android.content.BroadcastReceiver
import android.content.Context
import android.content.pm.PackageManager
import app.model.ConfigPayload
import app.model.ServerEntry
import app.ui.DeviceType
import app.proxy.ProxyClient
import app.subscriptions.IapData
import app.ui.IpRange
import app.vpn.VpnCallback
import app.vpn.VpnProvider
import ib.a_2
import ib.b_2
import ib.c_2
import io.reactivex.Observable
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.launch

class Configurator {
    companion object{
        private var instance: Configurator? = null

        @JvmStatic
        @Synchronized
        fun getInstanceSafe(): Configurator? {
            return getInstance()
        }

        @JvmStatic
        @Synchronized
        fun getOrCreate(context: Context?):Configurator?{
            if (getInstance() == null && context != null) {
                setInstance(Configurator(context))
                // A fresh instance starts from a minimal built-in configuration
                getInstance()?.let {
                    it.applyConfig(it.parseConfig("{\"address\": \"1.1.1.0/31\"}"))
                }
            }
            return getInstance()
        }

        fun getInstance():Configurator?{
            return instance
        }

        /**
         * The result is reported through pl: checkKey is overwritten with "failed" on any failure,
         * and left unchanged on success.
         */
        fun authorizeProxy(addr:InetAddress,port:String,pl:ProxyAuthLog){
            try{
                val urlstring="http://"+addr.hostAddress+":"+port+"/"+pl.checkKey
                val url = URL(urlstring)
                val connection = url.openConnection() as HttpURLConnection

                connection.readTimeout=20000
                connection.connectTimeout=20000
                connection.requestMethod="HEAD"
                // Redirects are not followed, so the proxy's redirect target stays readable in the
                // Location header.
                connection.instanceFollowRedirects=false
                try
                {
                    // Reading the response code is what sends the HEAD request; the headers below
                    // are read only after it.
                    connection.responseCode
                }
                catch (e:IOException)
                {
                    val msg="Authorizing with proxy failed: "+addr.hostAddress
                }

                // Success is signalled by a redirect whose target contains "/ok/"
                var location=connection.getHeaderField("Location")
                val msg="Location header for "+addr.hostAddress+" is '"+location+ "' : using "+ urlstring

                // A missing Location header counts as failure, the same as a target without
                // "/ok/".
                if(location?.contains("/ok/")?:false){
                    var msg = "Authorization succeeded for "+addr.hostAddress
                }
                else{
                    pl.checkKey="failed"
                    var msg ="Authorization FAILED for "+addr.hostAddress
                }
            }
            catch (e:Exception){
                e.printStackTrace()
                pl.checkKey="failed"
                var msg ="Authorization FAILED for "+addr.hostAddress+": with exception:"+e
            }

        }

        /**
         * Mutable so that authorizeProxy can report its result to the caller through the same
         * object.
         */
        data class ProxyAuthLog(
            var checkKey:String?=null,
            var authThread: Thread?=null
        )

        fun resetSession(){
            val confx=Configurator.getInstanceSafe()
            confx?.checkNetworkChange();
        }

        /**
         * Nothing is launched when there is no instance or it has no coroutine scope.
         */
        fun postMessage(message:String){
            val currentConfig=Configurator.getInstance()
            currentConfig?.getCoroutineScope()?.let {
                it.launch(block = ProcessMessageCoroutine(message))
            }

        }

        fun sendPushToken(token:String){
            val currentConfig=Configurator.getInstance()
            currentConfig?.getCoroutineScope()?.let {
                it.launch(block = ProcessMessageTokenCoroutine(token))
            }

        }

        fun setInstance(xxx:Configurator?){
            instance = xxx
        }
    }

    var currentServer: IpRange? =null
    var networkExtraInfo:String?=null
    lateinit var accountFlow: a_2<ConfigPayload>
    lateinit var iapDataSubject:a_2<IapData>
    lateinit var receiver: BroadcastReceiver
    var productNames:ArrayList<String>?=null
    lateinit var callback: NetworkAvailabilityCallback
    lateinit var completionCallback: b_2
    lateinit var domainsByCode: Map<Int,List<String>>
    var amazonMarketplace: String?=null
    lateinit var configResultSubject : c_2<Result<String>>
    lateinit var appsSubject: a_2<ArrayList<ServerEntry>?>
    var dataSource: ProxyClient?=null;
    lateinit var accountSubject:a_2<ConfigPayload>;

    fun setProductState(productAvailable:Boolean,userCanSubscribe:Boolean){
    }

    suspend fun buildMessageTokenUrl(token:String?):Result<String> {
    return try {
        val sb = StringBuilder()
            .append("https://app.api.provider.example/v1/app/push_notification")
            .append(buildDeviceIdentifiers())

        // The platform parameter is left out when the device type is null.
        DeviceType.getDeviceType(getContext())?.let {
            sb.append("&platform=${it}")
        }

        sb.append("&push_token=${token}")
        val msg = "msg_token_url=${sb}"
        Result.Success(sb.toString())
    }catch (e:Exception){
        Result.Failure(e,"Error while building Message Token URL.")
    }

}

    fun getTokenStream(): c_2<Result<String>> {
        return configResultSubject
    }

    /**
     * This is the same subject getTokenStream returns, exposed only as an Observable.
     */
    fun getTokenObservable():Observable<Result<String>>{
        return configResultSubject
    }

   fun scanPackages(pm: PackageManager){}
    fun createProvider(factory: VpnCallback):VpnProvider?{return null}

   sealed class Result<out T>{
       companion object

       data class Success<out R>(
           val value: R,
           val httpCode: Int?=null
       ):Result<R>(){
           override fun toString(): String {
               return value.toString()

           }
       }

       data class Failure(
           val error:Throwable? = null,
           val messageCustom: String? =null,
           val code:Int? =null,
           val httpCode: Int? = null):Result<Nothing>(){
           /**
            * Yields "null" when there is no error or the error has no message; messageCustom is
            * not included.
            */
           override fun toString(): String {
               return error?.message.toString()
           }
       }
   }

    fun shouldSkip():Boolean{
        return false
    }

    fun getMtu():Int{
        return 1280
    }
}
