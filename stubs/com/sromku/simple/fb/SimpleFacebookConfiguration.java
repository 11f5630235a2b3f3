/*
 * Stand-in for simple-fb's SimpleFacebookConfiguration (com.sromku.simple.fb), with only the
 * members the app calls. Namespace and permissions have no effect.
 */
package com.sromku.simple.fb;

public class SimpleFacebookConfiguration
{
	final String appId;

	private SimpleFacebookConfiguration(Builder builder)
	{
		appId = builder.appId;
	}

	public static class Builder
	{
		private String appId;

		public Builder setAppId(String appId)
		{
			this.appId = appId;
			return this;
		}

		public Builder setNamespace(String namespace)
		{
			return this;
		}

		public Builder setPermissions(Permission[] permissions)
		{
			return this;
		}

		public SimpleFacebookConfiguration build()
		{
			return new SimpleFacebookConfiguration(this);
		}
	}
}
