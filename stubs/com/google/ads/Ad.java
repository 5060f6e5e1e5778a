// Stand-in for the AdMob legacy SDK (com.google.ads): an ad, as its listener sees it.
package com.google.ads;

public interface Ad
{
}
