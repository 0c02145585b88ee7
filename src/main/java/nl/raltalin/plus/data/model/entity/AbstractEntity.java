/*
 * Lets an entity copy selected fields from another instance of the same class by reflection.
 * Fields marked Updateable are copied, optionally through named getter and setter methods. Null
 * values are skipped, so existing data is kept.
 */
package nl.raltalin.plus.data.model.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class AbstractEntity
{
	@Retention(RetentionPolicy.RUNTIME)
	protected @interface Updateable
	{
		public String getter() default "";
		public String setter() default "";
	}
	
	/**
	 * Reads through the named getter if one is given, otherwise from the raw field. Writes through
	 * the named setter, whose parameter type must equal the field's type, otherwise directly.
	 * Reflection failures are printed and leave the field unchanged.
	 */
	protected void _updateField(Field field, AbstractEntity entity)
	{
		Updateable updateable = field.getAnnotation(Updateable.class);
		try
		{			
			Object value;
			if (updateable.getter().length() > 0)
			{
				Method method = getClass().getMethod(updateable.getter());
				value = method.invoke(entity);
			}
			else
			{
				field.setAccessible(true);
				value = field.get(entity);
			}

			if (value != null && updateable.setter().length() > 0)
			{
				Method method = getClass().getMethod(updateable.setter(), field.getType());
				method.invoke(this, value);
			}
			else if (value != null)
			{
				field.setAccessible(true);
				field.set(this, value);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
	public void update(AbstractEntity entity)
	{
		if (entity.getClass() == this.getClass())
		{
			// getDeclaredFields leaves out inherited fields, so Updateable fields declared in a
			// superclass are not copied.
			Field[] fields = this.getClass().getDeclaredFields();
			for (int i = 0; i < fields.length; i++)
			{
				Field field = fields[i];

				if (field.isAnnotationPresent(Updateable.class))
					_updateField(field, entity);
			}
		}
	}
}
