package com.renraro.swanmobile;

/**
 * One archived alarm of an archived alarm response.
 */
public class Archived_Data
{
}
