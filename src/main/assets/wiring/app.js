// Single page of the wiring guide: years, the vehicles of a year, and one vehicle's sheet, switched by
// location.hash so Back works. Every path is relative to /wiring/, where the app answers it itself.
"use strict";

var view = document.getElementById("view");

function element(tag, text, attributes) {
	var e = document.createElement(tag);
	if (text) e.textContent = text;
	for (var name in attributes || {}) e.setAttribute(name, attributes[name]);
	return e;
}

function link(text, href, className) {
	return element("a", text, className ? { href: href, "class": className } : { href: href });
}

function list(items) {
	var ul = element("ul");
	items.forEach(function (item) { var li = element("li"); li.appendChild(item); ul.appendChild(li); });
	return ul;
}

// A 429 carries its wait in Retry-After; any other failure is told the same way.
function failure(response) {
	if (response && response.status === 429)
		return "Please try again in " + response.headers.get("Retry-After") + " seconds.";
	return "The data could not load. Check your connection and try again.";
}

function request(path, local) {
	return fetch(path, local ? { headers: { "X-Vidar-Local": local } } : {}).then(function (response) {
		if (!response.ok) throw response;
		return response;
	});
}

function json(path) {
	return request(path).then(function (response) { return response.json(); });
}

function show(title, nodes) {
	view.textContent = "";
	view.appendChild(element("h2", title));
	nodes.forEach(function (node) { view.appendChild(node); });
}

function problem(error) {
	view.appendChild(element("p", failure(error instanceof Response ? error : null), { "class": "notice" }));
}

function saved() {
	return JSON.parse(localStorage.getItem("saved") || "[]");
}

function years() {
	Promise.all([json("data/catalog.json"), json("data/support-guides.json")]).then(function (data) {
		show("Model years", [
			list(data[0].years.map(function (year) { return link(String(year), "#year/" + year); })),
			element("h2", "Support guides"),
			list(data[1].map(function (guide) { return link(guide.title, guide.url); }))]);
	}).catch(function (error) { show("Model years", []); problem(error); });
}

function vehicles(year) {
	json("data/catalog/" + year + ".json").then(function (vehicles) {
		show(year + " vehicles", [list(vehicles.map(function (vehicle) {
			return link(vehicle.name, "#vehicle/" + vehicle.id);
		}))]);
	}).catch(function (error) { show(year + " vehicles", []); problem(error); });
}

function sheet(id) {
	var path = "data/vehicles/" + id + ".json";
	json(path).then(function (vehicle) {
		var files = [path, vehicle.image].concat(vehicle.documents.map(function (d) { return d.file; }));
		var print = link("Print", "print", "button");
		var keep = element("button", saved().indexOf(id) < 0 ? "Save for offline" : "Remove offline copy");
		var status = element("p", "", { "class": "notice" });
		print.addEventListener("click", function () { print.setAttribute("aria-disabled", "true"); });
		window.addEventListener("afterprint", function () { print.removeAttribute("aria-disabled"); });
		keep.addEventListener("click", function () {
			var ids = saved(), index = ids.indexOf(id), local = index < 0 ? "save" : "remove";
			keep.disabled = true;
			Promise.all(files.map(function (file) { return request(file, local); })).then(function () {
				if (index < 0) ids.push(id); else ids.splice(index, 1);
				localStorage.setItem("saved", JSON.stringify(ids));
				status.textContent = index < 0 ? "Saved for offline use." : "Offline copy removed.";
				keep.textContent = index < 0 ? "Remove offline copy" : "Save for offline";
			}).catch(function (error) {
				status.textContent = failure(error instanceof Response ? error : null);
			}).then(function () { keep.disabled = false; });
		});
		show(vehicle.name, [
			element("img", "", { "class": "wiring", src: vehicle.image, alt: "Wiring of " + vehicle.name }),
			element("h2", "Guides"),
			list(vehicle.documents.map(function (d) { return link(d.title, d.file); })),
			print, keep, status]);
	}).catch(function (error) { show("Vehicle", []); problem(error); });
}

function route() {
	var parts = location.hash.slice(1).split("/");
	if (parts[0] === "year" && /^[0-9]{4}$/.test(parts[1])) vehicles(parts[1]);
	else if (parts[0] === "vehicle" && /^[A-Za-z0-9_-]+$/.test(parts[1])) sheet(parts[1]);
	else years();
}

window.addEventListener("hashchange", route);
route();
