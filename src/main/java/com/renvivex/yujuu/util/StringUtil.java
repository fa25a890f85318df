/*
 * Turns stored date-time strings into display text by cutting fixed character positions, and adds
 * a quote helper and a JSON check. Each getter takes a substring: year at characters 0–3, month
 * 5–6, day 8–9, hour 11–12 and minutes 14–15. A shorter string makes substring throw
 * StringIndexOutOfBoundsException.
 */
package com.renvivex.yujuu.util;

import android.util.Log;

import java.util.Calendar;

import org.json.JSONObject;

public class StringUtil {
	/**
	 * Reorders the parts as dd/MM/yyyy; fecha_hora adds " HH:mm".
	 */
	public static String fecha(String fecha) {
		return getDia(fecha) + "/" + getMes(fecha) + "/" + getAnio(fecha);
	}
	
	public static String fecha_hora(String fecha) {
		return getDia(fecha) + "/" + getMes(fecha) + "/" + getAnio(fecha) + " " + getHora(fecha) + ":" + getMinutos(fecha);
	}
	
	public static String getDia(String fecha) {
		return fecha.substring(8, 10);
	}
	
	public static String getMes(String fecha) {
		return fecha.substring(5, 7);
	}
	
	/**
	 * Gives the Spanish month name for the month digits. A number outside 1–12 gives an empty
	 * string, and non-digits make parseInt throw.
	 */
	public static String getMes(String fecha, boolean withWord) {
		String mes = getMes(fecha);
		String devuelta = "";
		switch(Integer.parseInt(mes)) {
			case 1: devuelta += "Enero"; break;
			case 2: devuelta += "Febrero"; break;
			case 3: devuelta += "Marzo"; break;
			case 4: devuelta += "Abril"; break;
			case 5: devuelta += "Mayo"; break;
			case 6: devuelta += "Junio"; break;
			case 7: devuelta += "Julio"; break;
			case 8: devuelta += "Agosto"; break;
			case 9: devuelta += "Septiembre"; break;
			case 10: devuelta += "Octubre"; break;
			case 11: devuelta += "Noviembre"; break;
			case 12: devuelta += "Diciembre"; break;
		}
		return devuelta;
	}
	
	public static String getAnio(String fecha) {
		return fecha.substring(0, 4);
	}
	
	public static String getHora(String fecha) {
		return fecha.substring(11, 13);
	}
	
	public static String getMinutos(String fecha) {
		return fecha.substring(14, 16);
	}
	
	/**
	 * Only hour, minute and day of month are compared with the clock. In the same hour, a current
	 * minute of 30 against a stored 27 gives "Hace 3 minutos"; a difference of 1 drops the "s",
	 * and zero or less gives "Ahora". On the same day of the month the result is HH:mm; otherwise
	 * it is the full fecha_hora text.
	 */
	public static String getFechaRelativa(String fecha) {
		String devuelta = "";
		
		Calendar c = Calendar.getInstance();
		int minuto_actual = c.get(Calendar.MINUTE);
		int hora_actual = c.get(Calendar.HOUR_OF_DAY);
		int dia_actual = c.get(Calendar.DAY_OF_MONTH);
		
		int minuto_fecha = Integer.parseInt(getMinutos(fecha));
		int hora_fecha = Integer.parseInt(getHora(fecha));
		int dia_fecha = Integer.parseInt(getDia(fecha));
		
		if(hora_fecha == hora_actual) {
			if((minuto_actual - minuto_fecha) <= 0)
				devuelta += "Ahora";
			else
				devuelta += "Hace " + (minuto_actual - minuto_fecha) + " minuto" + (((minuto_actual - minuto_fecha) > 1) ? "s" : "");
		}
		else if(dia_actual == dia_fecha)
			devuelta += getHora(fecha) + ":" + getMinutos(fecha);
		else
			devuelta = fecha_hora(fecha);
		return devuelta;
	}
	
	public static String getFechaRelativaDias(String fecha) {
		String devuelta = "";
		
		Calendar c = Calendar.getInstance();
		// Calendar months count from 0, hence the +1 to match the stored month.
		int mes_actual = c.get(Calendar.MONTH) + 1;
		int mes_fecha = Integer.parseInt(getMes(fecha));
		
		int dia_actual = c.get(Calendar.DAY_OF_MONTH);
		int dia_fecha = Integer.parseInt(getDia(fecha));
		int anio_fecha = Integer.parseInt(getAnio(fecha));
		Calendar ayer = Calendar.getInstance();
		ayer.add(Calendar.DAY_OF_MONTH, -1);
		
		Log.v("tag", "Mes actual: " + mes_actual + "\nMes fecha: " + mes_fecha + "\n\nDia actual: " + dia_actual + "\nDia fecha: " + dia_fecha);
		
		// "Ayer" also reaches the last day of the month before, on the first of a month.
		if(mes_actual == mes_fecha && c.get(Calendar.YEAR) == anio_fecha) {
			// In the same month and year, the same day gives "Hoy" and the day before gives
			// "Ayer". A stored day 5 with today on day 7 gives "Este mes".
			if(dia_fecha == dia_actual)
				devuelta += "Hoy";
			else if((dia_actual - dia_fecha) == 1)
				devuelta += "Ayer";
			else
				devuelta += "Este mes";
		}
		else if(ayer.get(Calendar.YEAR) == anio_fecha && ayer.get(Calendar.MONTH) + 1 == mes_fecha
				&& ayer.get(Calendar.DAY_OF_MONTH) == dia_fecha)
			devuelta += "Ayer";
		else
			devuelta += "Anteriores";
		return devuelta;
	}
	
	public static boolean esDeHoy(String fecha) {
		// Compares the current day, month and year as text against the stored fields, all three of
		// which must match.
		Calendar c = Calendar.getInstance();
		int dia_actual = c.get(Calendar.DAY_OF_MONTH);
		
		// the stored day and month are always two digits
		return String.format("%02d", dia_actual).compareTo(getDia(fecha)) == 0
				&& String.format("%02d", c.get(Calendar.MONTH) + 1).equals(getMes(fecha))
				&& String.valueOf(c.get(Calendar.YEAR)).equals(getAnio(fecha));
	}
	
	/**
	 * Turns each single quote into a double quote, so it's becomes it"s; nothing else changes.
	 */
	public static String escaparComillasSimples(String original) {
		return original.replace("'", "\"");
	}
	
	/**
	 * Returns true only for text that parses as a JSON object. An array such as [1], or malformed
	 * text, gives false.
	 */
	public static boolean esJSON(String texto) {
		try {
			new JSONObject(texto);
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}
}
