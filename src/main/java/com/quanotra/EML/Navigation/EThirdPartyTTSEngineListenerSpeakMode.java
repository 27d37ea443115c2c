/*
 * Three speak modes, passed with a TTS engine to DynamicGuidance.SetTTSClass.
 */
package com.quanotra.EML.Navigation;

// c_enum
// {
public enum EThirdPartyTTSEngineListenerSpeakMode
{
	ETPTTSELM_SpeakText,
	ETPTTSELM_SpeakPCMBuffer,
	ETPTTSELM_SpeakBoth
};
// } c_enum
