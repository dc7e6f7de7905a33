/*
 * Integer codes for STB control commands: each group has a Type_ code and Value_ sub-codes for the
 * action within that type. Value codes restart at 1 in every group, so a value means something
 * only together with its type. Type_LightCtrlStatus reuses Type_Sound's 20, so a type of 20 alone
 * does not tell light status apart from sound control. The queue codes 40, 41 and 42 define no
 * Value_ codes here.
 */
package com.cynonex.common.xml;

public class StbMsgConst
{
	// 电源
	static public final int Type_Power = 1;
	/**
	 * Power values run from 1 to 3: on, off, restart.
	 */
	static public final int Value_Power_On = 1;
	static public final int Value_Power_Off = 2;
	static public final int Value_Power_Restart = 3;

	// 音量
	static public final int Type_Sound = 20;
	/**
	 * Sound values run from 1 to 10 and come in add/decrease pairs, for example MicAdd 1 and
	 * MicDec 2, followed by ToneBalance 9 and Mute 10.
	 */
	static public final int Value_Sound_MicAdd = 1;
	static public final int Value_Sound_MicDec = 2;
	static public final int Value_Sound_MusicAdd = 3;
	static public final int Value_Sound_MusicDec = 4;
	static public final int Value_Sound_AmplifierAdd = 5;
	static public final int Value_Sound_AmplifierDec = 6;
	static public final int Value_Sound_ToneAdd = 7;
	static public final int Value_Sound_ToneDec = 8;
	static public final int Value_Sound_ToneBalance = 9;
	static public final int Value_Sound_Mute = 10;

	// 音效
	static public final int Type_SoundEffect = 21;
	static public final int Value_SoundEffect_Zhenggu = 1;
	static public final int Value_SoundEffect_Changjiang = 2;
	static public final int Value_SoundEffect_Hesheng = 3;
	static public final int Value_SoundEffect_Gaoguai = 4;

	// 交互
	static public final int Type_Interact = 22;
	static public final int Value_Interact_Hecai = 1;
	static public final int Value_Interact_Daocai = 2;
	static public final int Value_Interact_Gu = 3;
	static public final int Value_Interact_Shachui = 4;

	// 播放控制
	static public final int Type_Player = 10;
	static public final int Value_Player_PlayPause = 1;
	static public final int Value_Player_NextSong = 2;
	static public final int Value_Player_Replay = 3;
	static public final int Value_Player_AccOri = 4;

	// 灯光状态改变
	static public final int Type_LightCtrlStatus = Type_Sound;

	// 旧协议灯光控制
	static public final int Type_OldLightCtrl = 30;

	// 新协议灯光控制
	static public final int Type_NewLightCtrl = 31;

	//增流水
	static public final int Type_OrderSong = 40;

	//置顶
	static public final int Type_TopSong = 41;

	//切流水
	static public final int Type_DelSong = 42;

}
