package com.melnelio.sender2;

public class ResponseProcessor {
}
