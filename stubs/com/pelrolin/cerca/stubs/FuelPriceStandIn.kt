// Stand-in for the fuel price service GasolinaModule reads (the Spanish ministry's REST list of
// filling stations, PreciosCarburantes/EstacionesTerrestres): one GET answers the whole list of
// stations a run provides, with the service's field names, comma decimals and the data's date.
// Point GasolinaModule.sourceUrl (or the system property cerca.fuel) at [url].
package com.pelrolin.cerca.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class FuelPriceStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val stations = JSONArray()
    /** Date the list says its prices are from. */
    var date = "16/12/2026 10:30:00"
    val url: String get() = "http://127.0.0.1:${server.address.port}/EstacionesTerrestres/"

    init {
        server.createContext("/") { ex ->
            val body = JSONObject().put("Fecha", date).put("ListaEESSPrecio", stations)
                .put("ResultadoConsulta", "OK").toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    /** A station; [prices] by the service's field names ("Precio Gasoleo A" …); an absent fuel is an empty price. */
    fun provide(rotulo: String, address: String, town: String, hours: String, lat: Double, lon: Double, prices: Map<String, Double>) {
        val o = JSONObject().put("Rótulo", rotulo).put("Dirección", address).put("Municipio", town)
            .put("Horario", hours).put("Latitud", comma(lat)).put("Longitud (WGS84)", comma(lon))
        for (f in listOf("Precio Gasolina 95 E5", "Precio Gasoleo A", "Precio Gases licuados del petróleo"))
            o.put(f, prices[f]?.let { comma(it) } ?: "")
        stations.put(o)
    }

    private fun comma(v: Double) = v.toString().replace('.', ',')

    override fun close() = server.stop(0)
}
