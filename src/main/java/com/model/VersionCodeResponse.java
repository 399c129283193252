package com.model;

// The version check's answer; the dialer only names the type.
public class VersionCodeResponse {
}
