// Replacement of the native library "torrent" that com.torlatra.atorrent.LibTorrent loads
// (System.loadLibrary("torrent"), so it is built as libtorrent.so). The first commit does not hold
// that library; this JNI code serves every native that LibTorrent declares by handing the work on
// to Debian's libtorrent-rasterbar (2.0). A torrent's handle string is the hex of its info hash.
//
// Network: the session listens and connects only on the interface named by the Java system
// property "torrent.interface" (else 127.0.0.1).
// On a loopback interface an IP filter also blocks every other address. UPnP, NAT-PMP, LSD and DHT
// start off and are turned on only by the app's own calls.

#include <jni.h>

#include <libtorrent/session.hpp>
#include <libtorrent/session_params.hpp>
#include <libtorrent/settings_pack.hpp>
#include <libtorrent/torrent_handle.hpp>
#include <libtorrent/torrent_info.hpp>
#include <libtorrent/torrent_status.hpp>
#include <libtorrent/add_torrent_params.hpp>
#include <libtorrent/magnet_uri.hpp>
#include <libtorrent/alert_types.hpp>
#include <libtorrent/peer_info.hpp>
#include <libtorrent/announce_entry.hpp>
#include <libtorrent/ip_filter.hpp>
#include <libtorrent/posix_disk_io.hpp>
#include <libtorrent/read_resume_data.hpp>
#include <libtorrent/write_resume_data.hpp>

#include <cstdio>
#include <fstream>
#include <iterator>
#include <map>
#include <memory>
#include <mutex>
#include <sstream>
#include <string>
#include <sys/stat.h>
#include <system_error>
#include <vector>

namespace lt = libtorrent;

namespace {

std::recursive_mutex g_mutex;
std::unique_ptr<lt::session> g_session;
std::string g_resumeDir;
bool g_pex = true;
std::map<std::string, std::string> g_pathHandles; // .torrent path -> handle
std::map<std::string, std::string> g_metaFiles;   // handle -> .torrent written for a magnet

std::string toStd(JNIEnv *env, jstring s)
{
	if (s == nullptr)
		return std::string();
	jclass cls = env->GetObjectClass(s);
	jstring charset = env->NewStringUTF("UTF-8");
	jbyteArray bytes = (jbyteArray) env->CallObjectMethod(s,
			env->GetMethodID(cls, "getBytes", "(Ljava/lang/String;)[B"), charset);
	std::string out(env->GetArrayLength(bytes), '\0');
	env->GetByteArrayRegion(bytes, 0, out.size(), reinterpret_cast<jbyte *>(&out[0]));
	env->DeleteLocalRef(bytes);
	env->DeleteLocalRef(charset);
	env->DeleteLocalRef(cls);
	return out;
}

// Java strings through UTF-8 bytes, so any name (even one that is not valid UTF-8) comes across.
jstring toJava(JNIEnv *env, const std::string &s)
{
	jbyteArray bytes = env->NewByteArray(s.size());
	env->SetByteArrayRegion(bytes, 0, s.size(), reinterpret_cast<const jbyte *>(s.data()));
	jclass cls = env->FindClass("java/lang/String");
	jstring charset = env->NewStringUTF("UTF-8");
	jstring out = (jstring) env->NewObject(cls, env->GetMethodID(cls, "<init>", "([BLjava/lang/String;)V"),
			bytes, charset);
	env->DeleteLocalRef(bytes);
	env->DeleteLocalRef(charset);
	env->DeleteLocalRef(cls);
	return out;
}

std::string systemProperty(JNIEnv *env, const char *name)
{
	jclass cls = env->FindClass("java/lang/System");
	jmethodID get = env->GetStaticMethodID(cls, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	return toStd(env, (jstring) env->CallStaticObjectMethod(cls, get, env->NewStringUTF(name)));
}

std::string hex(const lt::sha1_hash &h)
{
	static const char digits[] = "0123456789abcdef";
	std::string out;
	for (char c : h)
	{
		out += digits[(c >> 4) & 0xf];
		out += digits[c & 0xf];
	}
	return out;
}

std::string handleOf(const lt::info_hash_t &ih)
{
	return hex(ih.get_best());
}

// The session, created on first use with the network rules above.
lt::session &session(JNIEnv *env)
{
	if (g_session)
		return *g_session;
	std::string iface = systemProperty(env, "torrent.interface");
	if (iface.empty())
		iface = "127.0.0.1";
	std::string listen = iface.find(':') != std::string::npos ? "[" + iface + "]" : iface;

	lt::settings_pack pack;
	pack.set_str(lt::settings_pack::listen_interfaces, listen + ":0");
	pack.set_str(lt::settings_pack::outgoing_interfaces, iface);
	pack.set_bool(lt::settings_pack::enable_upnp, false);
	pack.set_bool(lt::settings_pack::enable_natpmp, false);
	pack.set_bool(lt::settings_pack::enable_lsd, false);
	pack.set_bool(lt::settings_pack::enable_dht, false);
	pack.set_str(lt::settings_pack::dht_bootstrap_nodes, "");
	// libtorrent keeps one peer an IP address unless told otherwise. Here every peer is on the one
	// loopback address and differs by port only (a device's peers differ by address), so without
	// this a leecher is merged with the app's own address from the tracker's reply.
	pack.set_bool(lt::settings_pack::allow_multiple_connections_per_ip, true);
	// The app pauses and resumes a torrent to restart its transfers: let it reconnect at once.
	pack.set_int(lt::settings_pack::min_reconnect_time, 1);
	pack.set_int(lt::settings_pack::alert_mask, lt::alert_category::status
			| lt::alert_category::error | lt::alert_category::storage);
	lt::session_params params(pack);
	// Plain reads and writes: the memory-mapped store traps SIGSEGV and SIGBUS, which the JVM
	// needs for itself.
	params.disk_io_constructor = lt::posix_disk_io_constructor;
	g_session.reset(new lt::session(std::move(params)));

	lt::error_code ec;
	lt::address addr = lt::make_address(iface, ec);
	if (!ec && addr.is_loopback())
	{
		lt::ip_filter filter;
		filter.add_rule(lt::make_address("0.0.0.0"), lt::make_address("255.255.255.255"), lt::ip_filter::blocked);
		filter.add_rule(lt::make_address("127.0.0.0"), lt::make_address("127.255.255.255"), 0);
		filter.add_rule(lt::make_address("::"), lt::make_address("ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff"), lt::ip_filter::blocked);
		filter.add_rule(lt::make_address("::1"), lt::make_address("::1"), 0);
		g_session->set_ip_filter(filter);
	}
	g_resumeDir = systemProperty(env, "java.io.tmpdir") + "/torrent-resume";
	mkdir(g_resumeDir.c_str(), 0700);
	return *g_session;
}

void applySetting(JNIEnv *env, int name, bool value)
{
	lt::settings_pack pack;
	pack.set_bool(name, value);
	session(env).apply_settings(pack);
}

void applySetting(JNIEnv *env, int name, int value)
{
	lt::settings_pack pack;
	pack.set_int(name, value);
	session(env).apply_settings(pack);
}

lt::torrent_handle find(JNIEnv *env, const std::string &handle)
{
	lt::sha1_hash hash;
	if (handle.size() != 40)
		return lt::torrent_handle();
	for (int i = 0; i < 20; i++)
	{
		int value;
		if (std::sscanf(handle.c_str() + 2 * i, "%2x", &value) != 1)
			return lt::torrent_handle();
		hash[i] = static_cast<char>(value);
	}
	return session(env).find_torrent(hash);
}

lt::torrent_handle find(JNIEnv *env, jstring handle)
{
	return handle == nullptr ? lt::torrent_handle() : find(env, toStd(env, handle));
}

// The 20-byte info hash that the Java side keeps for a magnet.
std::string handleFromHash(JNIEnv *env, jbyteArray hash)
{
	if (hash == nullptr || env->GetArrayLength(hash) != 20)
		return std::string();
	lt::sha1_hash h;
	env->GetByteArrayRegion(hash, 0, 20, reinterpret_cast<jbyte *>(h.data()));
	return hex(h);
}

lt::torrent_status status(const lt::torrent_handle &h)
{
	return h.status(lt::torrent_handle::query_accurate_download_counters | lt::torrent_handle::query_name);
}

bool writeFile(const std::string &path, const std::vector<char> &data)
{
	std::ofstream out(path, std::ios::binary | std::ios::trunc);
	out.write(data.data(), data.size());
	return bool(out);
}

// Writes the metadata of a magnet's torrent as a .torrent file in its save path.
std::string writeTorrentFile(const lt::torrent_handle &h)
{
	std::shared_ptr<const lt::torrent_info> ti = h.torrent_file();
	if (!ti)
		return std::string();
	std::string handle = handleOf(ti->info_hashes());
	auto known = g_metaFiles.find(handle);
	if (known != g_metaFiles.end())
		return known->second;
	lt::add_torrent_params atp;
	atp.ti = std::make_shared<lt::torrent_info>(*ti);
	for (const lt::announce_entry &e : h.trackers())
	{
		atp.trackers.push_back(e.url);
		atp.tracker_tiers.push_back(e.tier);
	}
	std::string path = h.status(lt::torrent_handle::query_save_path).save_path + "/" + handle + ".torrent";
	try
	{
		if (!writeFile(path, lt::write_torrent_file_buf(atp, {})))
			return std::string();
	}
	catch (const std::system_error &) // a v2 torrent whose piece layers are not all there yet
	{
		return std::string();
	}
	g_metaFiles[handle] = path;
	return path;
}

// Adds with the resume data that SaveResumeData left for this torrent, if any.
lt::torrent_handle add(JNIEnv *env, lt::add_torrent_params atp, const std::string &handle, jint flags)
{
	lt::session &s = session(env);
	std::ifstream in(g_resumeDir + "/" + handle + ".resume", std::ios::binary);
	std::vector<char> buf((std::istreambuf_iterator<char>(in)), std::istreambuf_iterator<char>());
	lt::error_code ec;
	if (!buf.empty())
	{
		lt::add_torrent_params resume = lt::read_resume_data(buf, ec);
		if (!ec)
		{
			if (atp.ti)
				resume.ti = atp.ti;
			resume.save_path = atp.save_path;
			resume.trackers = atp.trackers;
			resume.tracker_tiers = atp.tracker_tiers;
			resume.flags = atp.flags;
			atp = std::move(resume);
		}
	}
	atp.storage_mode = flags == 0 ? lt::storage_mode_allocate : lt::storage_mode_sparse;
	atp.flags &= ~lt::torrent_flags::auto_managed;
	if (!g_pex)
		atp.flags |= lt::torrent_flags::disable_pex;
	return s.add_torrent(std::move(atp), ec);
}

jobjectArray objects(JNIEnv *env, int size)
{
	return env->NewObjectArray(size, env->FindClass("java/lang/Object"), nullptr);
}

const char *stateName(int state)
{
	static const char *names[] = { "queued_for_checking", "checking_files", "downloading_metadata",
			"downloading", "finished", "seeding", "allocating", "checking_resume_data" };
	return state >= 0 && state < 8 ? names[state] : "unknown";
}

} // namespace

#define NATIVE(type, name) extern "C" JNIEXPORT type JNICALL Java_com_torlatra_atorrent_LibTorrent_##name
#define LOCK std::lock_guard<std::recursive_mutex> lock(g_mutex)

NATIVE(jboolean, SetSession)(JNIEnv *env, jobject, jint maxConnections, jint maxUpload, jint maxDownload)
{
	LOCK;
	lt::settings_pack pack;
	pack.set_int(lt::settings_pack::connections_limit, maxConnections);
	pack.set_int(lt::settings_pack::upload_rate_limit, maxUpload > 0 ? maxUpload * 1024 : 0);
	pack.set_int(lt::settings_pack::download_rate_limit, maxDownload > 0 ? maxDownload * 1024 : 0);
	session(env).apply_settings(pack);
	return JNI_TRUE;
}

NATIVE(jboolean, PauseSession)(JNIEnv *env, jobject)
{
	LOCK;
	session(env).pause();
	return JNI_TRUE;
}

NATIVE(jboolean, ResumeSession)(JNIEnv *env, jobject)
{
	LOCK;
	session(env).resume();
	return JNI_TRUE;
}

NATIVE(jboolean, AbortSession)(JNIEnv *, jobject)
{
	LOCK;
	if (!g_session)
		return JNI_FALSE;
	g_session->abort();
	g_session.reset();
	g_pathHandles.clear();
	return JNI_TRUE;
}

NATIVE(jboolean, SetProxy)(JNIEnv *env, jobject, jint type, jstring host, jint port, jstring user, jstring password)
{
	LOCK;
	if (type < lt::settings_pack::none || type > lt::settings_pack::http_pw)
		return JNI_FALSE;
	lt::settings_pack pack;
	pack.set_int(lt::settings_pack::proxy_type, type);
	pack.set_str(lt::settings_pack::proxy_hostname, toStd(env, host));
	pack.set_int(lt::settings_pack::proxy_port, port);
	pack.set_str(lt::settings_pack::proxy_username, toStd(env, user));
	pack.set_str(lt::settings_pack::proxy_password, toStd(env, password));
	session(env).apply_settings(pack);
	return JNI_TRUE;
}

// Added paused: the caller sets the file priorities and then resumes it.
NATIVE(jboolean, AddTorrent)(JNIEnv *env, jobject, jstring torrentFile, jstring destination, jint flags)
{
	LOCK;
	if (torrentFile == nullptr || destination == nullptr)
		return JNI_FALSE;
	std::string path = toStd(env, torrentFile);
	lt::error_code ec;
	lt::add_torrent_params atp;
	atp.ti = std::make_shared<lt::torrent_info>(path, ec);
	if (ec)
		return JNI_FALSE;
	atp.save_path = toStd(env, destination);
	std::string handle = handleOf(atp.ti->info_hashes());
	if (!add(env, std::move(atp), handle, flags).is_valid())
		return JNI_FALSE;
	g_pathHandles[path] = handle;
	return JNI_TRUE;
}

// A magnet starts at once: its handle is known only once the metadata is there. The caller's
// 20-byte info hash is the one the link holds, which keys the torrent.
NATIVE(jboolean, AddTorrentMagnet)(JNIEnv *env, jobject, jstring magnetLink, jstring savePath, jint flags, jbyteArray)
{
	LOCK;
	if (magnetLink == nullptr || savePath == nullptr)
		return JNI_FALSE;
	lt::error_code ec;
	lt::add_torrent_params atp = lt::parse_magnet_uri(toStd(env, magnetLink), ec);
	if (ec)
		return JNI_FALSE;
	atp.save_path = toStd(env, savePath);
	atp.flags &= ~lt::torrent_flags::paused;
	std::string handle = handleOf(atp.info_hashes);
	return add(env, std::move(atp), handle, flags).is_valid();
}

NATIVE(jstring, GetTorrentName)(JNIEnv *env, jobject, jstring torrentFile)
{
	LOCK;
	if (torrentFile == nullptr)
		return nullptr;
	std::string path = toStd(env, torrentFile);
	auto known = g_pathHandles.find(path);
	if (known != g_pathHandles.end())
		return toJava(env, known->second);
	lt::error_code ec;
	lt::torrent_info ti(path, ec);
	return ec ? nullptr : toJava(env, handleOf(ti.info_hashes()));
}

NATIVE(jstring, GetTorrentFiles)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	std::shared_ptr<const lt::torrent_info> ti = h.is_valid() ? h.torrent_file() : nullptr;
	if (!ti)
		return nullptr;
	std::ostringstream text;
	const lt::file_storage &files = ti->files();
	for (lt::file_index_t i : files.file_range())
		text << files.file_path(i) << '\t' << files.file_size(i) << '\n';
	return toJava(env, text.str());
}

NATIVE(void, SetTorrentMaxConnections)(JNIEnv *env, jobject, jstring handle, jint maxConnections)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	if (h.is_valid())
		h.set_max_connections(maxConnections);
}

// One byte a file: 0 skips it, anything else downloads it at the default priority.
NATIVE(jboolean, SetTorrentFilesPriority)(JNIEnv *env, jobject, jbyteArray files, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	if (!h.is_valid() || files == nullptr)
		return JNI_FALSE;
	std::vector<jbyte> bytes(env->GetArrayLength(files));
	env->GetByteArrayRegion(files, 0, bytes.size(), bytes.data());
	std::vector<lt::download_priority_t> priorities;
	for (jbyte b : bytes)
		priorities.push_back(b == 0 ? lt::dont_download : lt::default_priority);
	h.prioritize_files(priorities);
	return JNI_TRUE;
}

NATIVE(jbyteArray, GetTorrentFilesPriority)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	if (!h.is_valid())
		return nullptr;
	std::vector<lt::download_priority_t> priorities = h.get_file_priorities();
	std::vector<jbyte> bytes;
	for (lt::download_priority_t p : priorities)
		bytes.push_back(p == lt::dont_download ? 0 : 1);
	jbyteArray out = env->NewByteArray(bytes.size());
	env->SetByteArrayRegion(out, 0, bytes.size(), bytes.data());
	return out;
}

NATIVE(jboolean, SetSessionOptions)(JNIEnv *env, jobject, jboolean dht, jboolean pex, jboolean lsd)
{
	LOCK;
	lt::settings_pack pack;
	pack.set_bool(lt::settings_pack::enable_dht, dht);
	pack.set_bool(lt::settings_pack::enable_lsd, lsd);
	session(env).apply_settings(pack);
	g_pex = pex;
	for (lt::torrent_handle &h : session(env).get_torrents())
	{
		if (pex)
			h.unset_flags(lt::torrent_flags::disable_pex);
		else
			h.set_flags(lt::torrent_flags::disable_pex);
	}
	return JNI_TRUE;
}

NATIVE(jboolean, PauseTorrent)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	if (!h.is_valid())
		return JNI_FALSE;
	h.pause();
	return JNI_TRUE;
}

NATIVE(jboolean, ResumeTorrent)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	if (!h.is_valid())
		return JNI_FALSE;
	h.resume();
	return JNI_TRUE;
}

// The data stays: the app deletes files itself.
NATIVE(jboolean, RemoveTorrent)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	if (!h.is_valid())
		return JNI_FALSE;
	session(env).remove_torrent(h);
	return JNI_TRUE;
}

NATIVE(jlongArray, GetFilesDownloadInfo)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	if (!h.is_valid())
		return nullptr;
	std::vector<std::int64_t> progress = h.file_progress();
	std::vector<jlong> values(progress.begin(), progress.end());
	jlongArray out = env->NewLongArray(values.size());
	env->SetLongArrayRegion(out, 0, values.size(), values.data());
	return out;
}

NATIVE(jstring, GetTorrentStatusText)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	if (!h.is_valid())
		return nullptr;
	lt::torrent_status st = status(h);
	std::ostringstream text;
	text << st.name << '\n' << stateName(st.state) << (st.flags & lt::torrent_flags::paused ? " (paused)" : "")
			<< '\n' << st.total_wanted_done << " of " << st.total_wanted << " bytes\n"
			<< "down " << st.download_payload_rate << " B/s, up " << st.upload_payload_rate << " B/s\n"
			<< "peers " << st.num_peers << " (" << st.list_peers << "), seeds " << st.num_seeds
			<< " (" << st.list_seeds << ")\n";
	if (st.errc)
		text << "error: " << st.errc.message() << '\n';
	return toJava(env, text.str());
}

// Pops the session's alerts: a magnet's metadata is written to a .torrent file, resume data to
// the resume folder. Returns how many alerts there were.
NATIVE(jlong, RefreshAlerts)(JNIEnv *env, jobject)
{
	LOCK;
	std::vector<lt::alert *> alerts;
	session(env).pop_alerts(&alerts);
	for (lt::alert *a : alerts)
	{
		if (auto *m = lt::alert_cast<lt::metadata_received_alert>(a))
			writeTorrentFile(m->handle);
		else if (auto *r = lt::alert_cast<lt::save_resume_data_alert>(a))
			writeFile(g_resumeDir + "/" + handleOf(r->params.info_hashes) + ".resume",
					lt::write_resume_data_buf(r->params));
	}
	return alerts.size();
}

NATIVE(jlong, GetTorrentBytesUploaded)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	return h.is_valid() ? status(h).all_time_upload : 0;
}

// The bytes done of the files that are downloaded. libtorrent's total_wanted_done counts whole
// pieces, so with it a piece shared with a left-out file counts that file's part too.
NATIVE(jlong, GetTorrentProgressSize)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	if (!h.is_valid())
		return 0;
	std::vector<std::int64_t> progress = h.file_progress();
	std::vector<lt::download_priority_t> priorities = h.get_file_priorities();
	jlong done = 0;
	for (size_t i = 0; i < progress.size() && i < priorities.size(); i++)
		if (priorities[i] != lt::dont_download)
			done += progress[i];
	return done;
}

NATIVE(jobjectArray, GetTrackers)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	if (!h.is_valid())
		return nullptr;
	std::vector<lt::announce_entry> trackers = h.trackers();
	jclass cls = env->FindClass("com/torlatra/bitTorrent/Tracker");
	jmethodID ctor = cls ? env->GetMethodID(cls, "<init>", "(Ljava/lang/String;I)V") : nullptr;
	if (ctor == nullptr)
		return nullptr;
	jobjectArray out = objects(env, trackers.size());
	for (size_t i = 0; i < trackers.size(); i++)
	{
		jstring url = toJava(env, trackers[i].url);
		jobject tracker = env->NewObject(cls, ctor, url, (jint) trackers[i].tier);
		env->SetObjectArrayElement(out, i, tracker);
		env->DeleteLocalRef(tracker);
		env->DeleteLocalRef(url);
	}
	return out;
}

// Peer(ip, client, downloadSpeed, uploadSpeed, type = peer_info::source, flags = peer_info::flags)
NATIVE(jobjectArray, GetPeers)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	if (!h.is_valid())
		return nullptr;
	std::vector<lt::peer_info> peers;
	h.get_peer_info(peers);
	jclass cls = env->FindClass("com/torlatra/bitTorrent/Peer");
	jmethodID ctor = cls ? env->GetMethodID(cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;IIII)V") : nullptr;
	if (ctor == nullptr)
		return nullptr;
	jobjectArray out = objects(env, peers.size());
	for (size_t i = 0; i < peers.size(); i++)
	{
		const lt::peer_info &p = peers[i];
		jstring ip = toJava(env, p.ip.address().to_string());
		jstring client = toJava(env, p.client);
		jobject peer = env->NewObject(cls, ctor, ip, client, (jint) p.down_speed, (jint) p.up_speed,
				(jint) static_cast<std::uint8_t>(p.source), (jint) static_cast<std::uint32_t>(p.flags));
		env->SetObjectArrayElement(out, i, peer);
		env->DeleteLocalRef(peer);
		env->DeleteLocalRef(client);
		env->DeleteLocalRef(ip);
	}
	return out;
}

// The path of the .torrent file written once the magnet's metadata arrived, else null.
NATIVE(jstring, GetTorrentNameFromHandle)(JNIEnv *env, jobject, jbyteArray infoHash)
{
	LOCK;
	std::string handle = handleFromHash(env, infoHash);
	auto known = g_metaFiles.find(handle);
	if (known != g_metaFiles.end())
		return toJava(env, known->second);
	lt::torrent_handle h = find(env, handle);
	std::string path = h.is_valid() ? writeTorrentFile(h) : std::string();
	return path.empty() ? nullptr : toJava(env, path);
}

NATIVE(jint, GetTorrentMagnetState)(JNIEnv *env, jobject, jbyteArray infoHash)
{
	LOCK;
	lt::torrent_handle h = find(env, handleFromHash(env, infoHash));
	return h.is_valid() ? (jint) h.status({}).state : 9;
}

NATIVE(jstring, GetTorrentMagnetName)(JNIEnv *env, jobject, jbyteArray infoHash)
{
	LOCK;
	std::string handle = handleFromHash(env, infoHash);
	return find(env, handle).is_valid() ? toJava(env, handle) : nullptr;
}

NATIVE(void, SaveResumeData)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	if (h.is_valid())
		h.save_resume_data(lt::torrent_handle::save_info_dict);
}

NATIVE(void, ForceRean)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	if (h.is_valid())
		h.force_reannounce();
}

// libtorrent's states 0..7 as LibTorrent.getStateName names them; 9 for no such torrent.
NATIVE(jint, GetTorrentState)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	return h.is_valid() ? (jint) h.status({}).state : 9;
}

NATIVE(jint, GetPeersCount)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	return h.is_valid() ? h.status({}).list_peers : 0;
}

NATIVE(jint, GetSeedsCount)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	return h.is_valid() ? h.status({}).list_seeds : 0;
}

NATIVE(jint, GetConnectedPeersCount)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	return h.is_valid() ? h.status({}).num_peers : 0;
}

NATIVE(jint, GetConnectedSeedsCount)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	return h.is_valid() ? h.status({}).num_seeds : 0;
}

NATIVE(jlong, GetTorrentSize)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	std::shared_ptr<const lt::torrent_info> ti = h.is_valid() ? h.torrent_file() : nullptr;
	return ti ? ti->total_size() : 0;
}

// The app passes KB/s; 0 means unlimited.
NATIVE(void, SetUploadLimit)(JNIEnv *env, jobject, jint limit)
{
	LOCK;
	applySetting(env, lt::settings_pack::upload_rate_limit, limit > 0 ? limit * 1024 : 0);
}

NATIVE(void, SetDownloadLimit)(JNIEnv *env, jobject, jint limit)
{
	LOCK;
	applySetting(env, lt::settings_pack::download_rate_limit, limit > 0 ? limit * 1024 : 0);
}

NATIVE(jstring, GetSessionStatusText)(JNIEnv *env, jobject)
{
	LOCK;
	lt::session &s = session(env);
	lt::settings_pack pack = s.get_settings();
	std::ostringstream text;
	text << "listening on " << pack.get_str(lt::settings_pack::listen_interfaces) << " port " << s.listen_port()
			<< (s.is_paused() ? ", paused" : "") << '\n' << s.get_torrents().size() << " torrents\n"
			<< "download limit " << pack.get_int(lt::settings_pack::download_rate_limit) << " B/s, upload limit "
			<< pack.get_int(lt::settings_pack::upload_rate_limit) << " B/s\n"
			<< "DHT " << (pack.get_bool(lt::settings_pack::enable_dht) ? "on" : "off")
			<< ", LSD " << (pack.get_bool(lt::settings_pack::enable_lsd) ? "on" : "off")
			<< ", PEX " << (g_pex ? "on" : "off")
			<< ", UPnP " << (pack.get_bool(lt::settings_pack::enable_upnp) ? "on" : "off")
			<< ", NAT-PMP " << (pack.get_bool(lt::settings_pack::enable_natpmp) ? "on" : "off") << '\n';
	return toJava(env, text.str());
}

NATIVE(jboolean, SetNATPMP)(JNIEnv *env, jobject, jboolean enabled)
{
	LOCK;
	applySetting(env, lt::settings_pack::enable_natpmp, (bool) enabled);
	return JNI_TRUE;
}

NATIVE(jboolean, SetUPNP)(JNIEnv *env, jobject, jboolean enabled)
{
	LOCK;
	applySetting(env, lt::settings_pack::enable_upnp, (bool) enabled);
	return JNI_TRUE;
}

NATIVE(jboolean, SetLSD)(JNIEnv *env, jobject, jboolean enabled)
{
	LOCK;
	applySetting(env, lt::settings_pack::enable_lsd, (bool) enabled);
	return JNI_TRUE;
}

NATIVE(jint, GetUpSpeed)(JNIEnv *env, jobject, jstring handle)
{
	LOCK;
	lt::torrent_handle h = find(env, handle);
	return h.is_valid() ? h.status({}).upload_payload_rate : 0;
}
