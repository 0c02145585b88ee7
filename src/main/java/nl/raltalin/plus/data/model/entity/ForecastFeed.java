/*
 * Feed of day-by-day weather forecasts; each Forecast stores a day, an integer weather type, an
 * integer temperature and a wind description.
 */
package nl.raltalin.plus.data.model.entity;

import java.util.Date;

public class ForecastFeed extends Feed<ForecastFeed.Forecast>
{
	public static class Forecast
	{
		private Date _day;
		private int _weatherType;
		private int _temperature;
		private String _wind;
		
		public Date getDay()
		{
			return _day;
		}
		
		public void setDay(Date day)
		{
			_day = day;
		}
		
		public int getWeatherType()
		{
			return _weatherType;
		}
		
		public void setWeatherType(int type)
		{
			_weatherType = type;
		}
		
		public int getTemperature()
		{
			return _temperature;
		}
		
		public void setTemperature(int temperature)
		{
			_temperature = temperature;
		}
		
		public String getWind()
		{
			return _wind;
		}
		
		public void setWind(String wind)
		{
			_wind = wind;
		}

		@Override
		public String toString()
		{
			// The day must be set before toString is called, since it is formatted directly;
			// toLocaleString uses the device's default locale.
			return super.toString() + "\nDay: "         + getDay().toLocaleString()
					   + "\nWeatherType: " + getWeatherType()
					   + "\nTemperature: " + getTemperature()
					   + "\nWind: "        + getWind()
					   + "\n\n";
		}
	}	
}
