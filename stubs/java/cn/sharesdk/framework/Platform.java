// Stand-in for the ShareSDK framework (cn.sharesdk.framework.Platform): a share target.
package cn.sharesdk.framework;

public abstract class Platform {
}
