package com.kwai.opensdk.allin.internal.addiction;

public interface IAddicted {
}
