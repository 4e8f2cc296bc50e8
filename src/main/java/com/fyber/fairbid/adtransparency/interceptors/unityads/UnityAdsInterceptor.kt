package com.fyber.fairbid.adtransparency.interceptors.unityads

/** Handed to the Unity cached ads; only its type is used. */
class UnityAdsInterceptor
