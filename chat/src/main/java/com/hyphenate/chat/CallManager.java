/*
 * Runs a visitor-side video call on top of a media-session engine. Call tickets are queued by
 * putTicket and started one at a time through dealWithTicket and startJoin, which build and join a
 * session while currentJoinState moves between UNJOIN, JOINING and JOINED. The engine reports
 * members, streams and notices through a single session delegate; remote streams that arrive
 * before the local stream is published are buffered and passed to the registered
 * CallManagerDelegate listeners once publish succeeds. Publish, subscribe, screen-share and
 * custom-message calls act on currentSession, which exit clears again. Engine callbacks and caller
 * threads share state through synchronized collections, a volatile flag and a wait/notify mutex.
 */
package com.hyphenate.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.util.EMLog;
import com.quaveren.mediamanager.EMediaDefines;
import com.quaveren.mediamanager.EMediaEntities;
import com.quaveren.mediamanager.EMediaManager;
import com.quaveren.mediamanager.EMediaPublishConfiguration;
import com.quaveren.mediamanager.EMediaSession;
import com.quaveren.mediamanager.EMediaStream;
import com.quaveren.mediamanager.ScreenCaptureManager;
import com.quaveren.mediamanager.XClientBridger;
import com.quaveren.sdk.VideoViewRenderer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One process-wide instance: the constructor is private and is reached only through getInstance.
 */
public final class CallManager {

	static final String TAG = "callcore";

	private static volatile CallManager sInstance;

	/**
	 * Engine singleton, assigned once in the constructor after the engine's global init.
	 */
	private EMediaManager mediaManager;

	/**
	 * Session built by startJoin. It is null before any join, after exit, and when the engine
	 * returns no session; subscribe-style methods throw on null, while the custom-message and
	 * window-share methods report error -1 instead.
	 */
	private EMediaSession currentSession;

	/**
	 * Remote streams keyed by streamId; the member's own streams never enter it. It filters
	 * duplicate addStream events, and removeStream ends the call for listeners once it becomes
	 * empty while JOINED.
	 */
	private final Map<String, EMediaStream> currentStreams = Collections.synchronizedMap(new HashMap<String, EMediaStream>());

	/**
	 * Remote members keyed by memberName. The first entry stored for a name is kept until that
	 * name exits.
	 */
	private final Map<String, EMediaEntities.EMediaMember> mediaMemberMap = Collections.synchronizedMap(new HashMap<String, EMediaEntities.EMediaMember>());

	private EMediaSession.EMediaSessionDelegate sessionDelegate;

	/**
	 * Chooses whether stream events go straight to listeners or into unPublishedStreamMaps. It is
	 * set true when the buffer is flushed after a successful publish, and false by exit or by
	 * unpublishing the member's own stream.
	 */
	private volatile boolean isPublished;

	/**
	 * Listeners. The notify methods iterate while holding this list's own lock, which a
	 * synchronizedList requires for iteration, so addDelegate and removeDelegate from another
	 * thread wait until a notification pass ends.
	 */
	private final List<CallManager.CallManagerDelegate> delegates = Collections.synchronizedList(new ArrayList<CallManager.CallManagerDelegate>());

	/**
	 * Remote streams received before publish succeeded, keyed by streamId. It is emptied at the
	 * start of each join, when flushed to listeners, and on exit.
	 */
	private final Map<String, ReceivedStream> unPublishedStreamMaps = Collections.synchronizedMap(new HashMap<String, ReceivedStream>());

	private String callNickName;

	private String oldTicket;

	/**
	 * Own member name, taken from the session after a successful join; used to leave out the
	 * member's own joins and streams.
	 */
	private String currentMemberName;

	/**
	 * Stream id returned by the screen-share publish on the newer-API path. It is read by
	 * unPublishWindow and unPublish, and reset by exit.
	 */
	private String shareUid;

	/**
	 * UNJOIN is the only state in which notifyJoin starts a queued ticket. JOINING covers the time
	 * from dealWithTicket until the join result; JOINED is set by a successful join or publish.
	 */
	private JoinState currentJoinState = JoinState.UNJOIN;

	/**
	 * FIFO of pending tickets. It is cleared as soon as a publish succeeds, so tickets queued
	 * while the call was being accepted are dropped.
	 */
	private ConcurrentLinkedQueue<TicketEntity> ticketQueue = new ConcurrentLinkedQueue<>();

	/**
	 * Settings copied into every publish configuration. The pause/resume methods keep its mute and
	 * video flags in step with the engine, and exit resets both flags to false.
	 */
	private CallOption callOption = new CallOption();

	/**
	 * Extend object passed to the latest join; getPubConfig sends it again inside the publish
	 * extension.
	 */
	private JSONObject currentExtendJson;

	/**
	 * Suffix appended to the host package name. For example, package "com.example.app" yields
	 * "com.example.app.action.incomingcall".
	 */
	private static final String IncomingCallAction = ".action.incomingcall";

	private CallSurfaceView localSurfaceView;

	/**
	 * Lazy singleton with double checking on a volatile field.
	 */
	static CallManager getInstance() {
	    // The outer check avoids locking once the instance exists; the inner check stops two
	    // threads that both saw null from constructing twice.
	    if(sInstance == null) {
            synchronized (CallManager.class) {
                if(sInstance == null) {
                    sInstance = new CallManager();
                }
            }
        }
        return sInstance;
    }

	/**
	 * A null argument is ignored, so the previous options stay in force.
	 */
	public void setCallOption(CallOption callOption) {
		if(callOption != null) {
			this.callOption = callOption;
		}
	}

	/**
	 * A receiver must register for exactly this string; dealWithTicket broadcasts it when a join
	 * succeeds.
	 */
	public String getIncomingCallBroadcastAction() {
		return ChatClient.getInstance().getContext().getPackageName()+IncomingCallAction;
	}

    /**
     * Synchronized on the instance (the same lock as switchCamera), so the check and the put
     * happen as one step; a second join under the same name keeps the first object.
     */
    private synchronized void addMember(EMediaEntities.EMediaMember eMediaMember) {
        if (!mediaMemberMap.containsKey(eMediaMember.memberName)) {
            mediaMemberMap.put(eMediaMember.memberName, eMediaMember);
        }
	}

    /**
     * Removes by name only, so any member object with the same memberName removes the stored
     * entry.
     */
    private synchronized void removeMember(EMediaEntities.EMediaMember eMediaMember) {
        if (mediaMemberMap.containsKey(eMediaMember.memberName)) {
            mediaMemberMap.remove(eMediaMember.memberName);
        }
    }

	private enum JoinState {
		UNJOIN, JOINING, JOINED
	};

	/**
	 * If a join is already running or the call is joined, the ticket waits in the queue until the
	 * state is UNJOIN again and notifyJoin runs, which happens on startJoin's failure paths or on
	 * the next putTicket.
	 */
	void putTicket(CallManager.TicketEntity ticket) {
		ticketQueue.add(ticket);
		notifyJoin();
	}

	/**
	 * Starts at most one ticket per call, and only from UNJOIN. dealWithTicket then runs on this
	 * same thread and may block it for up to three seconds.
	 */
	private void notifyJoin() {
		info("notifyJoin: currentJoinState = "+currentJoinState.ordinal());
		if(currentJoinState == JoinState.UNJOIN ) {
			info("ticketQueue: size = " + ticketQueue.size());
			if( !ticketQueue.isEmpty() ) {
				CallManager.TicketEntity ticket = ticketQueue.poll();
				dealWithTicket(ticket.ticket, ticket.nickname, ticket.extendJson);
			}
		}
	}

	/**
	 * Public form of the engine's notice codes, as passed to listeners' onNotice. The numbers are
	 * kept in noticeCode; notice() performs the mapping.
	 */
	public enum HMediaNoticeCode {
		HMediaNoticeNone(0),
		HMediaNoticeStats(100),
		HMediaNoticeDisconn(120),
		HMediaNoticeReconn(121),
		HMediaNoticePoorQuality(122),
		HMediaNoticePublishSetup(123),
		HMediaNoticeSubscriptionSetup(124),
		HMediaNoticeTakeCameraPicture(125),
		HMediaNoticeCustomMsg(126),
		HMediaNoticeOpenCameraFail(201),
		HMediaNoticeOpenMicFail(202);


		public final int noticeCode;
		HMediaNoticeCode(int noticeCode) {
			this.noticeCode = noticeCode;
		}
	};

	/**
	 * Returns null for an unknown name and for the member's own name, because joinMember never
	 * stores the member itself.
	 */
	public EMediaEntities.EMediaMember getEMediaMember(String memberName) {
	    if (mediaMemberMap.containsKey(memberName)) {
	        return mediaMemberMap.get(memberName);
        }
	    return null;
    }

	/**
	 * The videoOff and mute arguments are not used. Publishing with an empty nickname makes
	 * getPubConfig fall back to the current user name.
	 */
	@Deprecated
	public void acceptCall(boolean videoOff, boolean mute, final Callback callback) {
		publish("", callback);
	}

	@Deprecated
	public void acceptCall(final Callback callback) {
		publish("", callback);
	}

	/**
	 * Accepting the call means publishing the local stream. On success, any remote streams
	 * buffered since the join are delivered to listeners.
	 */
	public void acceptCall(String nickName, final Callback callback) {
		publish(nickName, callback);
	}

	/**
	 * Exit runs without a callback, so the caller learns nothing about the engine's exit result.
	 */
	public void endCall() {
	    // when close camera, need clear localViews
	    setLocalView(null);
	    exit(null);
	}

	/**
	 * The flag in callOption lets a later publish start muted as well; exit sets it back to false.
	 */
	public void pauseVoice() {
		mediaManager.setMuteEnabled(true);
		callOption.isMute = true;
	}

	public void resumeVoice() {
		mediaManager.setMuteEnabled(false);
		callOption.isMute = false;
	}

	/**
	 * Recorded in callOption so the next publish configuration starts with video off; exit sets it
	 * back to false.
	 */
	public void pauseVideo() {
		mediaManager.setVideoEnabled(false);
		callOption.isVideoOff = true;
	}

	public void resumeVideo() {
		mediaManager.setVideoEnabled(true);
		callOption.isVideoOff = false;
	}

	@Deprecated
	public void setCameraFacing(int facing) throws HyphenateException {
	}


	public int getCameraFacing() {
		return mediaManager.getCameraFacing();
	}

	/**
	 * Check if support flash light or not
	 * @return true if support
	 */
	public boolean isSupportFlashLight() {
		return mediaManager.isSupportFlashLight();
	}

	/**
	 * Synchronized on the instance, so it cannot run at the same time as addMember or
	 * removeMember.
	 */
	public synchronized void switchCamera() {
		this.mediaManager.switchCamera();
	}

	/**
	 * 设置传输包最大带宽
	 */
	public void setVideoMaxKbps(int videoMaxKbps) {
		mediaManager.setVideoMaxKbps(videoMaxKbps);
	}

	/**
	 * 设置传输包最小带宽
	 */
	public void setVideoMinKbps(int videoMinKbps) {
		mediaManager.setVideoMinKbps(videoMinKbps);
	}

	/**
	 * 设置传输包最大音频码率
	 */
	public void setAudioMaxKbps(int audioMaxKbps) {
		mediaManager.setAudioMaxKbps(audioMaxKbps);
	}

	/**
	 * Queue element holding one ticket together with the nickname and extend data that
	 * dealWithTicket needs when the ticket is started.
	 */
	static class TicketEntity {
		String ticket;
		String nickname;
		JSONObject extendJson;

		TicketEntity(String ticket,String nick,JSONObject extend) {
			this.ticket = ticket;
			this.nickname = nick;
			this.extendJson = extend;
		}
	}

	/**
	 * Wait/notify monitor between the thread in dealWithTicket and the join callbacks or
	 * startJoin's no-session path.
	 */
	final Object mutex = new Object();

	/**
	 * Records the nickname, marks JOINING and starts the join. It then waits until the join result
	 * arrives or three seconds pass, so the calling thread is blocked for that time.
	 */
	void dealWithTicket(String ticket, String callNick, JSONObject extendJson) {
		callNickName = callNick;
		currentJoinState = JoinState.JOINING;
		info("current join state is joining");
		startJoin(ticket, extendJson, new Callback() {
			@Override
			public void onSuccess() {
				// The state is set before notify so that the waiting thread, once woken, sees
				// JOINED and keeps it.
				currentJoinState = JoinState.JOINED;
				info("current join state is joined");
				synchronized (mutex) {
					mutex.notify();
				}

				try {
					// Announces the call inside the app with type "video", the member's own
					// session name as "from" and channel "kefu". Any exception while building or
					// sending it is only printed.
					Intent incomingCallIntent = new Intent(getIncomingCallBroadcastAction());
					incomingCallIntent.putExtra("type",  "video");
					incomingCallIntent.putExtra("from", currentSession.myName);
					incomingCallIntent.putExtra("channel", "kefu");
					ChatClient.getInstance().getContext().sendBroadcast(incomingCallIntent);
				} catch (Exception e){
					e.printStackTrace();
				}
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String error) {
				// Reached from startJoin when the engine reports a join error; startJoin then
				// calls notifyJoin to start the next ticket.
				currentJoinState = JoinState.UNJOIN;
				info("current join state is unjoin");
				synchronized (mutex) {
					mutex.notify();
				}
			}
		});

		// There is no wait when the join has already ended. The wait is bounded, so a lost notify
		// costs at most three seconds. An interrupt is only printed, and the state check below still
		// runs.
		synchronized (mutex) {
			try {
				if (currentJoinState == JoinState.JOINING) {
					mutex.wait(3000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// After a timeout the state falls back to UNJOIN so later tickets can start. A join result
		// arriving afterwards still sets JOINED or UNJOIN through the callbacks.
		if(currentJoinState == JoinState.JOINING ) {
			currentJoinState = JoinState.UNJOIN;
		}
	}

	/**
	 * Forwarded only when the engine instance exists.
	 */
	void setSpecificServerUrl(String mediaUrl, String mediaHost){
	    if (mediaManager != null){
	        mediaManager.setSpecificServerUrl(mediaUrl, mediaHost);
        }
    }

	/**
	 * initGlobal must run before the engine's getInstance. The session delegate built below is
	 * created once and reused for every session that startJoin creates.
	 */
	private CallManager() {
		EMediaManager.initGlobal(ChatClient.getInstance().getContext());
		mediaManager = EMediaManager.getInstance();
		EMediaManager.setLoggerDelegate(new XClientBridger.Logcallbackfunc(){
			@Override
			public void onLog(int i, String s) {
				EMLog.d(TAG, "i->"+i+", s ->"+s);
			}
		});

		sessionDelegate = new EMediaSession.EMediaSessionDelegate() {
			@Override
			public void joinMember(EMediaSession session, EMediaEntities.EMediaMember eMediaMember) {
				log("CallDelegate: onMemberJoin: instanceId=" + session.instanceId
						+", memberName=" + eMediaMember.memberName);
				info("C-> joined member [" + eMediaMember.memberName + ",ext=" + eMediaMember.extension + "]");
                // Own name compared ignoring case; only other members are stored.
                if (eMediaMember.memberName.equalsIgnoreCase(CallManager.this.currentMemberName)) {
                }
                else {
                    CallManager.this.addMember(eMediaMember);
                }
			}

			@Override
			public void exitMember(EMediaSession session, EMediaEntities.EMediaMember eMediaMember) {
				log("CallDelegate: onMemberExit: instanceId=" + session.instanceId
						+", memberName=" + eMediaMember.memberName);
				info("C-> exited member [" + eMediaMember.memberName + ",ext=" + eMediaMember.extension + "]");
                CallManager.this.removeMember(eMediaMember);
            }

			@Override
			public void addStream(EMediaSession session, EMediaStream stream) {
				LOGI("CallDelegate: onAddStream: instanceId=" + session.instanceId
						+", ["+stream.memberName+"]-["+stream.streamId+"]-["+ stream.streamName + "]"
						+ ", t=" + stream.streamType + ", v=" + !stream.videoOff + ", a=" + !stream.audioOff + ",ext="+ stream.extension);

				// Unlike joinMember, this comparison is case-sensitive.
				if (stream.memberName.equals(currentMemberName))	// ignore my streams
					return;

				// Repeated add events for a known streamId are dropped, so listeners get one
				// onAddStream per stream.
				if (CallManager.this.currentStreams.containsKey(stream.streamId)) {
				    return;
				}

				CallManager.this.currentStreams.put(stream.streamId, stream);

				// Before publish, the session/stream pair is parked under the streamId and
				// notifyUnPublishedStreams delivers it later as an add.
				if (isPublished) {
					notifyDelegateAddStream(session, stream);
				} else {
					synchronized (unPublishedStreamMaps) {
						ReceivedStream receivedStream = new ReceivedStream();
						receivedStream.session = session;
						receivedStream.stream = stream;
						unPublishedStreamMaps.put(stream.streamId, receivedStream);
					}
				}

			}

			@Override
			public void removeStream(EMediaSession session, EMediaStream stream) {
				LOGI("CallDelegate: removeStreamWithId: instanceId=" + session.instanceId
						+", memberName=" + stream.memberName
						+", streamId=" + stream.streamId
						+ ",ext=" + stream.extension);
				if (CallManager.this.currentStreams.containsKey(stream.streamId)) {
					CallManager.this.currentStreams.remove(stream.streamId);
				}
				// Before publish, a buffered stream that goes away is simply dropped, so listeners
				// never hear of it.
				if (isPublished) {
					notifyDelegateRemoveStream(session, stream);
				} else {
					synchronized (unPublishedStreamMaps) {
						if (unPublishedStreamMaps.containsKey(stream.streamId)) {
							unPublishedStreamMaps.remove(stream.streamId);
						}
					}
				}

				// Reason code 1 with "no other stream" is sent through the same onCallEnd path as
				// a passive close.
				if (CallManager.this.currentStreams.isEmpty() && CallManager.this.currentJoinState == JoinState.JOINED) {
					//如果不是用户主动退出，而是异常掉线，通知上层
					notifyDelegatepassiveCloseReason(session, 1, "no other stream");
				}
			}

			@Override
			public void updateStream(EMediaSession session, EMediaStream stream) {
				log("C-> upd [" + session.myName
						+"]-[" + stream.streamId
						+"]-[" + stream.streamName
						+"], t=" + stream.streamType + ", v=" + !stream.videoOff + ", a=" + !stream.audioOff + ",ext="+ stream.extension);

				// Before publish, only streams already buffered are replaced with the latest data,
				// so the later flush delivers their current state as an add; updates for streams
				// not in the buffer are discarded.
				if (isPublished) {
					notifyDelegateUpdateStream(session, stream);
				} else {
					synchronized (unPublishedStreamMaps) {
						if (unPublishedStreamMaps.containsKey(stream.streamId)) {
							ReceivedStream receivedStream = new ReceivedStream();
							receivedStream.session = session;
							receivedStream.stream = stream;
							unPublishedStreamMaps.put(stream.streamId, receivedStream);
						}
					}
				}


			}

			@Override
			public void passiveCloseReason(EMediaSession session, int reason, String desc) {
				LOGI("CallDelegate: onCallEnd: instanceId=" + session.instanceId + ", reason:" + reason + ",desc:"+desc);
				// State is reset only when the event is for the current session instance;
				// listeners are notified in every case.
				if (session.instanceId != null && CallManager.this.currentSession != null && session.instanceId.equals(CallManager.this.currentSession.instanceId)) {
					CallManager.this.currentJoinState = JoinState.UNJOIN;
				}
				notifyDelegatepassiveCloseReason(session, reason, desc);
			}

			@Override
			public void notice(EMediaSession session, EMediaDefines.EMediaNoticeCode code, String arg1, String arg2, Object arg3) {
			    info("C-> notice ["+code+"]-["+arg1+"]-["+arg2+"]-["+arg3+"]");

				if (code == EMediaDefines.EMediaNoticeCode.EMEDIA_NOTICE_PUBLISH_SETUP) {
					info("EMEDIA_NOTICE_PUBLISH_SETUP");
				} else if (code == EMediaDefines.EMediaNoticeCode.EMEDIA_NOTICE_SUBSCRIPTION_SETUP) {
					info("EMEDIA_NOTICE_SUBSCRIPTION_SETUP");
				} else if (code == EMediaDefines.EMediaNoticeCode.EMEDIA_NOTICE_TAKE_CAMERA_PICTURE) {
					info("EMEDIA_NOTICE_TAKE_CAMERA_PICTURE url="+arg3.toString());
					String  toUserName = ChatClient.getInstance().chatManager().currentChatUsername();
					if(!TextUtils.isEmpty(toUserName)) {
						Message message = Message.createImageSendMessage(arg3.toString(),true,toUserName);
						JSONObject weiChat = ChatClient.getInstance().chatManager().getLatestSendWeichat();
						if(weiChat != null) {
							message.setAttribute("weichat", weiChat);
						}
						ChatClient.getInstance().chatManager().sendMessageWithoutRecord(message);
					}
				}

				// Codes not covered by the switch stay HMediaNoticeNone, and listeners still
				// receive them.
				HMediaNoticeCode hNoticeCode = HMediaNoticeCode.HMediaNoticeNone;
				switch (code){
					case EMEDIA_NOTICE_NONE: hNoticeCode = HMediaNoticeCode.HMediaNoticeNone; break;
					case EMEDIA_NOTICE_STATS: hNoticeCode = HMediaNoticeCode.HMediaNoticeStats; break;
					case EMEDIA_NOTICE_DISCONN: hNoticeCode = HMediaNoticeCode.HMediaNoticeDisconn; break;
					case EMEDIA_NOTICE_RECONN: hNoticeCode = HMediaNoticeCode.HMediaNoticeReconn; break;
					case EMEDIA_NOTICE_POOR_QUALITY: hNoticeCode = HMediaNoticeCode.HMediaNoticePoorQuality; break;
					case EMEDIA_NOTICE_PUBLISH_SETUP: hNoticeCode = HMediaNoticeCode.HMediaNoticePublishSetup; break;
					case EMEDIA_NOTICE_SUBSCRIPTION_SETUP: hNoticeCode = HMediaNoticeCode.HMediaNoticeSubscriptionSetup; break;
					case EMEDIA_NOTICE_TAKE_CAMERA_PICTURE: hNoticeCode = HMediaNoticeCode.HMediaNoticeTakeCameraPicture; break;
					case EMEDIA_NOTICE_CUSTOM_MSG: hNoticeCode = HMediaNoticeCode.HMediaNoticeCustomMsg; break;
					case EMEDIA_NOTICE_OPEN_CAMERA_FAIL: hNoticeCode = HMediaNoticeCode.HMediaNoticeOpenCameraFail; break;
					case EMEDIA_NOTICE_OPEN_MIC_FAIL: hNoticeCode = HMediaNoticeCode.HMediaNoticeOpenMicFail; break;

				}
				notifyDelegateNotice(session, hNoticeCode, arg1, arg2, arg3);
			}

			@Override
			public void changeRole(EMediaSession session) {

			}
		};

	}

	/**
	 * Turns HTML-escaped quotes back into real quotes, for example {&quot;a&quot;:1} becomes
	 * {"a":1}, and keeps the extend object for the later publish configuration.
	 */
	void startJoin(final String ticket, JSONObject extendJson, final Callback callback) {
			info("startJoin:ticket->"+ticket);
			String  newTicket = ticket.replace("&quot;", "\"");
			oldTicket = newTicket;
			currentExtendJson = extendJson;
			try {
				// The extension sent with the join is {"identity":"visitor"}, plus an "extend"
				// entry when extendJson is not null.
				JSONObject jsonExt = new JSONObject();
				jsonExt.put("identity", "visitor");
				if (extendJson != null) {
					jsonExt.put("extend", extendJson);
				}

				currentSession = mediaManager.newSessionWithTicket(newTicket, jsonExt.toString(), sessionDelegate);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// When no session can be built (including after a JSON error), the state goes back to
			// UNJOIN, any thread waiting in dealWithTicket is woken and the next queued ticket, if
			// any, is started. No callback is invoked on this path.
			if (currentSession == null) {
				currentJoinState = JoinState.UNJOIN;
				synchronized (mutex) {
					mutex.notify();
				}
				notifyJoin();
				return;
			} else {
				currentJoinState = JoinState.JOINING;
			}

			// Streams buffered from a previous session must not be delivered for this one.
			unPublishedStreamMaps.clear();
			mediaManager.join(currentSession, null, new EMediaEntities.EMediaIdBlockType() {
				@Override
				public void onDone(Object uid, EMediaEntities.EMediaError error) {
					// exit may have cleared the session before the result arrives; in that case
					// the result is ignored and no callback runs.
					if (currentSession == null) {
						return;
					}

					// A failed join reports -1 to the callback and then tries the next queued
					// ticket.
					if (error != null) {
						currentJoinState = JoinState.UNJOIN;

						log("C-> join error " + error.code + "-[" + error.errorDescription + "]");
						info("C-> join error " + error.code + "-[" + error.errorDescription + "]");

						if (callback != null) {
							callback.onError(-1, error.errorDescription);
						}
						notifyJoin();
					} else {
						// The name is recorded before the state becomes JOINED, so stream events
						// from then on can filter out the member's own streams.
						currentMemberName = currentSession.myName;
						currentJoinState = JoinState.JOINED;
						info("me joined Success");
						log("C-> joined me");
						if (callback != null) {
							callback.onSuccess();
						}
					}
				}
			});
			
	}

	/**
	 * A listener is added only once, however many times it is registered.
	 */
	public void addDelegate(CallManager.CallManagerDelegate listener) {
		if(!delegates.contains(listener)) {
			delegates.add(listener);
		}
	}

	public void removeDelegate(CallManager.CallManagerDelegate listener) {
		if(delegates.contains(listener)) {
			delegates.remove(listener);
		}
	}

	/**
	 * Each listener gets its own converted MediaStream, and null entries are skipped. Callbacks
	 * run while the list lock is held.
	 */
	private void notifyDelegateAddStream(EMediaSession session, EMediaStream stream) {
		synchronized (delegates){
			for(CallManager.CallManagerDelegate item : delegates) {
				if(item != null) {
					item.onAddStream(convertEMediaStreamToMediaStream(stream));
				}
			}
		}
	}

	private void notifyDelegateRemoveStream(EMediaSession session, EMediaStream stream) {
		synchronized (delegates){
			for(CallManager.CallManagerDelegate item : delegates) {
				if(item != null) {
					item.onRemoveStream(convertEMediaStreamToMediaStream(stream));
				}
			}
		}
	}

	private void notifyDelegateUpdateStream(EMediaSession session, EMediaStream stream) {
		synchronized (delegates){
			for(CallManager.CallManagerDelegate item : delegates) {
				if(item != null) {
					item.onUpdateStream(convertEMediaStreamToMediaStream(stream));
				}
			}
		}
	}

	/**
	 * Used for passive closes and for removal of the last remote stream.
	 */
	private void notifyDelegatepassiveCloseReason(EMediaSession session, int reason, String desc) {
		synchronized (delegates){
			for(CallManager.CallManagerDelegate item : delegates) {
				if(item != null) {
					item.onCallEnd(reason, desc);
				}
			}
		}
	}

	private void notifyDelegateNotice(EMediaSession session, HMediaNoticeCode code, String arg1, String arg2, Object arg3) {
		synchronized (delegates){
			for(CallManager.CallManagerDelegate item : delegates) {
				if(item != null) {
					item.onNotice(code, arg1, arg2, arg3);
				}
			}
		}
	}

	/**
	 * Screen-share configuration using the desktop stream type. A view is attached only when one
	 * is given, width and height are applied only when positive, and the extension carries
	 * identity and nickname but no extend entry.
	 */
	EMediaPublishConfiguration getSharePubConfig(String nickName, View shareView) {
		EMediaPublishConfiguration pubconfig = new EMediaPublishConfiguration();
		pubconfig.setVideoOff(callOption.isVideoOff);
		pubconfig.setMute(callOption.isMute);
        pubconfig.setUseBackCamera(callOption.useBackCamera);
        pubconfig.setPubType(EMediaDefines.EMediaStreamType.EMSTREAM_TYPE_DESKTOP);
        if (shareView != null) {
            pubconfig.setPubView(shareView);
        }

		if (callOption.videoHeight > 0) {
			pubconfig.setVheight(callOption.videoHeight);
		}

		if (callOption.videoWidth > 0) {
			pubconfig.setVwidth(callOption.videoWidth);
		}

		JSONObject jsonExt = new JSONObject();
		try {
			jsonExt.put("identity", "visitor");
			if(TextUtils.isEmpty(nickName)) {
				jsonExt.put("nickname", ChatClient.getInstance().currentUserName());
			} else {
				jsonExt.put("nickname", nickName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		pubconfig.setExtension(jsonExt.toString());
		return pubconfig;
	}

    /**
     * Camera stream configuration. Example: nickName "" with current user "u1" and no extend gives
     * the extension {"identity":"visitor","nickname":"u1"}.
     */
    EMediaPublishConfiguration getPubConfig(String nickName) {
        EMediaPublishConfiguration pubconfig = new EMediaPublishConfiguration();
		pubconfig.setVideoOff(callOption.isVideoOff);
		pubconfig.setMute(callOption.isMute);
        pubconfig.setUseBackCamera(callOption.useBackCamera);
        pubconfig.setPubType(EMediaDefines.EMediaStreamType.EMSTREAM_TYPE_NORMAL);

		if (callOption.videoHeight > 0) {
			pubconfig.setVheight(callOption.videoHeight);
		}

		if (callOption.videoWidth > 0) {
			pubconfig.setVwidth(callOption.videoWidth);
		}

		JSONObject jsonExt = new JSONObject();
		try {
			jsonExt.put("identity", "visitor");
			if (currentExtendJson != null) {
				jsonExt.put("extend", currentExtendJson);
			}

			if(TextUtils.isEmpty(nickName)) {
				jsonExt.put("nickname", ChatClient.getInstance().currentUserName());
			} else {
				jsonExt.put("nickname", nickName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		pubconfig.setExtension(jsonExt.toString());
		return pubconfig;
    }

    /**
     * On success the state becomes JOINED and the ticket queue is dropped; the caller's onSuccess
     * runs before the buffered streams reach listeners. On error the state and the buffer stay
     * unchanged.
     */
    void publish(String nickName, final Callback callback) {
        final EMediaPublishConfiguration pubconfig = getPubConfig(nickName);

		mediaManager.publish(currentSession, pubconfig, new EMediaEntities.EMediaIdBlockType() {
			@Override
			public void onDone(Object uid, EMediaEntities.EMediaError error) {
				if (error == null) {
					info("C-> pub ok");
					currentJoinState = JoinState.JOINED;

					ticketQueue.clear();

					if (callback != null) {
						callback.onSuccess();
					}

					notifyUnPublishedStreams();
				} else {
				    info("C-> pub error ["+error.code+"]-["+error.errorDescription+"]");

					if (callback != null) {
						callback.onError(error.code.errorcode, error.errorDescription);
					}
				}
			}
		});
    }

    /**
     * Session/stream pair kept while the local stream is not published.
     */
    private class ReceivedStream {
		EMediaSession session;
		EMediaStream stream;
	}

    /**
     * The flag is set before draining, so events from here on go straight to listeners; the buffer
     * is emptied under its own lock, in whatever order the map returns its values.
     */
    private void notifyUnPublishedStreams() {
		Log.e(TAG, "notifyUnPublishedStreams input:");
		isPublished = true;
		synchronized (unPublishedStreamMaps) {
			for (ReceivedStream receivedStream : unPublishedStreamMaps.values()) {
				notifyDelegateAddStream(receivedStream.session, receivedStream.stream);
				Log.e(TAG, "nootifyAddStream:"+receivedStream.stream.streamId);
			}

			unPublishedStreamMaps.clear();
		}
	}


	/**
	 * Removes a published stream from the current session, either the member's own stream or the
	 * screen share, and reports the engine result to the optional callback.
	 */
	void unPublish(String pubId, final Callback callback) {

		info("C-> start unpub");
		
		mediaManager.unpublish(currentSession, pubId, new EMediaEntities.EMediaIdBlockType() {
			@Override
			public void onDone(Object uid, EMediaEntities.EMediaError error) {
				if (error != null) {
                    info("C-> unpub error ["+error.code+"]-["+error.errorDescription+"]");

					if (callback != null) {
						callback.onError(error.code.errorcode, error.errorDescription);
					}
				} else {
                    // Cleared only on success and only for the member's own stream, not the screen
                    // share, so later remote streams are buffered again until the next publish.
                    if (!TextUtils.equals(pubId, shareUid)) {
                        isPublished = false;
                    }
					info("C-> unpub ok");
					if (callback != null) {
						callback.onSuccess();
					}
				}
			}
		});
	}


	/**
	 * Throws when no session exists. The callback may be null.
	 */
	public void unSubscribe(final String streamId, final Callback callback) {
        if(currentSession == null) {
            throw new IllegalStateException("currentSession is null, please join first");
        }

        mediaManager.unsubscribe(currentSession, streamId, new EMediaEntities.EMediaIdBlockType() {
            @Override
            public void onDone(Object uid, EMediaEntities.EMediaError error) {
                if (error != null) {
                    log("C-> unsub error [" + error.code + "]-[" + error.errorDescription + "]");
                    if (callback != null)
                        callback.onError(error.code.errorcode, error.errorDescription);
                } else {
                    log("C-> unsub [" + streamId + "]");
                    if (callback != null)
                        callback.onSuccess();
                }
            }
        });
    }

	/**
	 * A null stream is rejected before the id is read.
	 */
	public void unSubscribe(MediaStream stream, Callback callback) {
		if (stream == null) {
			throw new IllegalArgumentException("stream is null");
		}

		unSubscribe(stream.streamId, callback);
	}


	/**
	 * A null view subscribes with no renderer; a renderer can be attached later with setRemoteView
	 * or updateSubscribe.
	 */
	public void subscribe(final MediaStream stream, CallSurfaceView videoView, final Callback callback) {
		if (currentSession == null) {
			throw new IllegalStateException("currentSession is null, please join first");
		}

		mediaManager.subscribe(currentSession, stream.streamId, videoView == null ? null : videoView.getRenderer(),
				new EMediaEntities.EMediaIdBlockType() {
					@Override
					public void onDone(Object uid, EMediaEntities.EMediaError error) {
						if (error != null) {
							log("C-> fail to subsr [" + stream.memberName +"]-[" + stream.streamId + "]-[" + stream.streamName + "]"
									+ ", err=[" + error.code + "]-[" + error.errorDescription + "]");
							if (callback != null) {
								callback.onError(error.code.errorcode, error.errorDescription);
							}
						} else {
							info("C-> subsr [" + stream.memberName + "]-[" + stream.streamId + "]-[" + stream.streamName + "]");
							if (callback != null) {
								callback.onSuccess();
							}
						}
					}
				});
	}

	/**
	 * Changes the renderer of an already-subscribed stream; a null view passes a null renderer.
	 */
	public void updateSubscribe(final String streamId, CallSurfaceView videoView, final Callback callback) {
		if (currentSession == null) {
			throw new IllegalStateException("currentSession is null, please join first");
		}

		mediaManager.updateSubscribe(currentSession, streamId, videoView == null ? null : videoView.getRenderer(),
				new EMediaEntities.EMediaIdBlockType() {
					@Override
					public void onDone(Object uid, EMediaEntities.EMediaError error) {
						if (error != null) {
							log("C-> fail to updatesub [" + streamId  + "]"
									+ ", err=[" + error.code + "]-[" + error.errorDescription + "]");
							if (callback != null) {
								callback.onError(error.code.errorcode, error.errorDescription);
							}
						} else {
							if (callback != null) {
								callback.onSuccess();
							}
						}
					}
				});
	}

	/**
	 * Without a session, the error is reported through the callback right away instead of being
	 * thrown. The text goes out as a control message carrying the custom-message notice code.
	 */
	public void sendCustomWithRemoteStreamId(String remoteStreamId, String msg, final Callback callback) {
		if (currentSession == null) {
			if (callback != null) {
				callback.onError(-1, "session is null");
			}
			return;
		}

		mediaManager.sendCtrlMsgByStreamId(currentSession, remoteStreamId, EMediaDefines.EMediaNoticeCode.EMEDIA_NOTICE_CUSTOM_MSG.noticeCode, null, msg,
				new EMediaEntities.EMediaIdBlockType() {
					@Override
					public void onDone(Object o, EMediaEntities.EMediaError eMediaError) {
						if (callback != null) {
							if (eMediaError != null) {
								callback.onError(eMediaError.code.errorcode, eMediaError.errorDescription);
							} else {
								callback.onSuccess();
							}
						}
					}
				});
	}

	/**
	 * Same as the stream-id variant, but addressed to a member.
	 */
	public void sendCustomWithRemoteMemberId(String remoteMemberId, String msg, final Callback callback) {
		if (currentSession == null) {
			if (callback != null) {
				callback.onError(-1, "session is null");
			}
			return;
		}

		mediaManager.sendCtrlMsgByMemberId(currentSession, remoteMemberId, EMediaDefines.EMediaNoticeCode.EMEDIA_NOTICE_CUSTOM_MSG.noticeCode, null, msg,
				new EMediaEntities.EMediaIdBlockType() {
					@Override
					public void onDone(Object o, EMediaEntities.EMediaError eMediaError) {
						if (callback != null) {
							if (eMediaError != null) {
								callback.onError(eMediaError.code.errorcode, eMediaError.errorDescription);
							} else {
								callback.onSuccess();
							}
						}
					}
				});
	}

    /**
     * Shares the screen as a desktop stream. Before Lollipop the activity's decor view is
     * published directly and shareUid is not recorded. From Lollipop on, a stream with no view is
     * published and the capture manager's bitmaps are fed into the engine. Capture starts only in
     * onActivityResult, after the user grants permission.
     */
    public void publishWindow(final Activity activity, final Callback callback) {
        if (currentSession == null) {
            if (callback != null) {
                callback.onError(-1, "session is null");
            }
            return;
        }

        final WeakReference<Activity> weakActivity= new WeakReference<Activity>(activity);
        if (weakActivity.get() == null) {
            LOGI("activity is finished");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mediaManager.publish(currentSession, getSharePubConfig(null, weakActivity.get().getWindow().getDecorView()),
                    new EMediaEntities.EMediaIdBlockType() {
                        @Override
                        public void onDone(Object uid, EMediaEntities.EMediaError error) {
                            if (error != null) {
                                LOGI("Publish failed code = " + error.code + ", desc=" + error.errorDescription);
                                if (callback != null) {
                                    callback.onError(error.code.errorcode, error.errorDescription);
                                }
                            } else {
                                LOGI("Publish success Stream id - " + uid);
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            }
                        }
                    });
        } else {
            mediaManager.publish(currentSession, getSharePubConfig(null,null), new EMediaEntities.EMediaIdBlockType() {
                @Override
                public void onDone(Object uid, EMediaEntities.EMediaError error) {
                    if (error != null) {
                        LOGI("Publish failed code=" + error.code + ", desc=" + error.errorDescription);
                        if (callback != null) {
                            callback.onError(error.code.errorcode, error.errorDescription);
                        }
                    } else {
                        // Recorded before the activity check, so unPublishWindow can still remove
                        // the stream even when this call reports "activity is finished".
                        CallManager.this.shareUid = String.valueOf(uid);
                        LOGI("Publish success Stream id - " + uid);
                        if (weakActivity.get() == null) {
                            LOGI("activity is finished");
                            if (callback != null) {
                                callback.onError(-1, "activity is finished");
                            }
                            return;
                        } else {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }

                        // Capture is set up only from the IDLE state, so a second share does not
                        // re-initialise a running capture.
                        if (ScreenCaptureManager.getInstance().state == ScreenCaptureManager.State.IDLE) {
                            ScreenCaptureManager.getInstance().init(activity);
                            ScreenCaptureManager.getInstance().setScreenCaptureCallback(new ScreenCaptureManager.ScreenCaptureCallback() {
                                @Override
                                public void onBitmap(Bitmap bitmap) {
                                    mediaManager.inputExternalVideoData(bitmap);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Request code RECORD_REQUEST_CODE and RESULT_OK start screen capture. The code here must match
     * the one used when capture permission was asked.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == ScreenCaptureManager.RECORD_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ScreenCaptureManager.getInstance().start(resultCode, data);
            }
        }
    }

	/**
	 * Returns without calling the callback when no share stream id is recorded. On Lollipop and
	 * later, capture stops before the stream is unpublished.
	 */
	public void unPublishWindow(Callback callback) {
		if (shareUid == null)
			return;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ScreenCaptureManager.getInstance().stop();
        }
		unPublish(shareUid, callback);
	}

	/**
	 * Nickname from the last started ticket; null after exit.
	 */
	public String getCallNickName() {
		return callNickName;
	}

	/**
	 * Options and the join state are reset even when no session exists. exit does not call
	 * notifyJoin, so queued tickets start only on the next putTicket.
	 */
	private void exit(final Callback callback) {
		callNickName = null;

		callOption.isVideoOff = false;
		callOption.isMute = false;

		currentJoinState = JoinState.UNJOIN;
		info("current join state is unjoin");
		if (currentSession != null) {
		    isPublished = false;
			unPublishedStreamMaps.clear();
			currentStreams.clear();
			shareUid = null;

			if (ScreenCaptureManager.getInstance().state != ScreenCaptureManager.State.IDLE) {
				ScreenCaptureManager.getInstance().stop();
			}

            log("C-> exiting...");

			mediaManager.exit(currentSession,
					new EMediaEntities.EMediaIdBlockType() {
						@Override
						public void onDone(Object uid, EMediaEntities.EMediaError error) {
							if (error != null) {
                                log("C-> exit error " + error.code + "-[" + error.errorDescription + "]");
								if (callback != null) {
									callback.onError(error.code.errorcode, error.errorDescription);
								}
							} else {
								if (callback != null) {
									callback.onSuccess();
								}
                                log("C-> exited me");
							}
						}
					});
			// Cleared right after the exit request, without waiting for its result, so a pending
			// join result or any later call sees no session.
			currentSession = null;
		} else {
			log("currentSession is null");
		}
	}


	/**
	 * A null surface detaches the local renderer from the engine.
	 */
	public void setLocalView(CallSurfaceView localSurface) {
		if (localSurface != null) {
            mediaManager.setVideoViews(null, localSurface.getRenderer(),
                    null, true);
        } else {
            mediaManager.setVideoViews(null, null, null, true);
        }
	}

	/**
	 * A null streamId is ignored. A null surface detaches the remote renderer and also
	 * unsubscribes, which throws when there is no session.
	 */
	public void setRemoteView(String streamId, CallSurfaceView surfaceView) {
		if (streamId == null) {
			return;
		}

		if (surfaceView != null) {
			setOtherVideoView(streamId, surfaceView.getRenderer());
		} else {
			setOtherVideoView(streamId, null);
			unSubscribe(streamId, null);
		}
	}

	private void setOtherVideoView(String streamId, VideoViewRenderer otherVideoViewRenderer) {
		mediaManager.setVideoViews(streamId, null, otherVideoViewRenderer, false);
	}

    /**
     * info and log both end here, so every message is logged at debug level under TAG.
     */
    private void LOGI(String str) {
		EMLog.d(TAG, ""+str);
    }

	private void info(String str) {
		log(str);
    }

    private void log(String str) {
		LOGI(str);
    }

    /**
     * Listener for remote stream events, call end and engine notices; stream events are held back
     * until the local publish succeeds.
     */
    public interface CallManagerDelegate {
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onUpdateStream(MediaStream stream);
        void onCallEnd(int reason, String desc);
        void onNotice(HMediaNoticeCode code, String arg1, String arg2, Object arg3);
    }

	/**
	 * Null gives null; otherwise a new MediaStream is built on every call from the engine stream's
	 * fields.
	 */
	private MediaStream convertEMediaStreamToMediaStream(EMediaStream eMediaStream) {
		if (eMediaStream == null)
			return null;

		return new MediaStream(eMediaStream.streamId,
								eMediaStream.memberName,
								eMediaStream.streamType,
								eMediaStream.streamName,
								eMediaStream.videoOff,
								eMediaStream.audioOff,
								eMediaStream.extension,
								eMediaStream.csrc);
	}

	/**
	 * Passes the values to the engine unchanged; nothing happens if the engine is absent.
	 */
	public void manualFocus(float x, float y, int width, int height) {
		if (mediaManager != null) {
			mediaManager.manualFocus(x, y, width, height);
		}
	}

	/**
	 * Passes zoomIn and zoomValue to the engine unchanged; nothing happens if the engine is
	 * absent.
	 */
	public void manualZoom(boolean zoomIn, int zoomValue) {
		if (mediaManager != null) {
			mediaManager.manualZoom(zoomIn, zoomValue);
		}
	}
}
