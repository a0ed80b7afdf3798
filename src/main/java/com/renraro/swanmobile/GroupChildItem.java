/*
 * Plain data holder with a name and a phone string, both null until their setters are called.
 */
package com.renraro.swanmobile;

/**
 * A member row of the group screen: the member's name and phone.
 */
public class GroupChildItem
{
	private String name;
	private String phone;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}
}
