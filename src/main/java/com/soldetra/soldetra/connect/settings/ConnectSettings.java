package com.soldetra.soldetra.connect.settings;

public class ConnectSettings {
}
