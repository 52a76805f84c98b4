package com.adventnet.netflow.utils;

/**
 * The business view SQL of the stores other than MySQL; the same SQL serves them.
 */
public class MssqlGenerateQueryHandler extends GenerateQueryHandler
{
}
