package com.pelrolin.cerca.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.pelrolin.cerca.R
import com.pelrolin.cerca.databinding.FragmentWeatherBinding

/** Pestaña "Tiempo" del shell: la misma previsión que [WeatherActivity], sin barra propia. */
class WeatherFragment : Fragment(R.layout.fragment_weather) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = FragmentWeatherBinding.bind(view)
        WeatherScreen(requireContext(), viewLifecycleOwner, b.root).start()
    }
}
