package com.pribetec.konnect;

public final class R {}
